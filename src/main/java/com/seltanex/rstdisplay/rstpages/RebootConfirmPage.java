/*
 * Asks for reboot confirmation. YES shows a progress message and starts the machine reboot through
 * Watchdog, and NO only posts a cancelled response.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.Watchdog;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class RebootConfirmPage extends CharCellPage {
	
	DisplayItem yes;
	DisplayItem no;
	
	
	public RebootConfirmPage(){
		addOption("REBOOT REQUIRED",PAGE_TITLE,true);
		addOption("CONTINUE?",PAGE_TITLE,true);
		yes = addOption("YES",PAGE_ACTION,false).addAction();
		yes.isStart();
		no = addOption("NO",PAGE_ACTION,false).addAction();
		
	}
	
	@Override
	public int action(DisplayItem action){
		try{
		if(action == yes){
			RSTSLTInterface.inProgress("REBOOTING...");
			Watchdog.rebootMachine();
			//Sleep for half a minute
			//So nothing weird happens while waiting to reboot
			for(int i = 0; i < 30; i++){
				Thread.sleep(1000);
			}
		}
		
		if(action == no){
			setActionResponse("CANCELLED");
		}
		// YES reaches this only after the thirty one-second sleeps. An exception, including an
		// interrupted sleep, gives -1 instead.
		return PAGE_DONE;
		} catch (Error | Exception e){
			System.out.println("Error rebooting");
			
		}
		return -1;
	}

}

package com.seltanex.rstdisplay;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Drives a character LCD over a 4-bit parallel bus on sysfs GPIO lines: 70 RS, 71 RW, 72 E and 73
 * to 76 for DB4 to DB7, plus a timer-driven backlight. The pin streams are static, so every
 * instance shares the one display.
 */
public class LCDDriver
{
	/** Custom Logging and Printing for this class */
	private static final String LOG_ID = "LCDDriver";
	
	/** GPIO CONSTANTS */
	private final String GPIO_70 = InformationDaemon.deviceFile("/sys/class/gpio/gpio70/value").getPath();
	private final String GPIO_71 = InformationDaemon.deviceFile("/sys/class/gpio/gpio71/value").getPath();
	private final String GPIO_72 = InformationDaemon.deviceFile("/sys/class/gpio/gpio72/value").getPath();
	private final String GPIO_73 = InformationDaemon.deviceFile("/sys/class/gpio/gpio73/value").getPath();
	private final String GPIO_74 = InformationDaemon.deviceFile("/sys/class/gpio/gpio74/value").getPath(); 
	private final String GPIO_75 = InformationDaemon.deviceFile("/sys/class/gpio/gpio75/value").getPath();
	private final String GPIO_76 = InformationDaemon.deviceFile("/sys/class/gpio/gpio76/value").getPath();
	private final String GPIO_70_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio70/direction").getPath();
	private final String GPIO_71_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio71/direction").getPath();
	private final String GPIO_72_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio72/direction").getPath();
	private final String GPIO_73_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio73/direction").getPath();
	private final String GPIO_74_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio74/direction").getPath();
	private final String GPIO_75_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio75/direction").getPath();
	private final String GPIO_76_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio76/direction").getPath();
	private final String GPIO_88_DIRECTION = InformationDaemon.deviceFile("/sys/class/gpio/gpio88/direction").getPath();
	private final String GPIO_BACKLIGHT = InformationDaemon.deviceFile("/sys/devices/ocp.3/48046000.timer/run").getPath();
	
	/** GPIO Pin Streams for initial settings */
	private static FileOutputStream gpio70Out;
	private static FileOutputStream gpio71Out;
	private static FileOutputStream gpio72Out;
	private static FileOutputStream gpio73Out;
	private static FileOutputStream gpio74Out;
	private static FileOutputStream gpio75Out;
	private static FileOutputStream gpio76Out;
	private static FileOutputStream gpioBacklight;
	
	/** Special Character Output Arrays */
	final int[] downCaret = {0,0,0,0,0,0x11,0x0A,0x04}; 
	/**
	 * Slot numbers are positions in whichever set is loaded; DOWN_CARET is slot 0 in both sets.
	 */
	public static final int DOWN_CARET = 0;
	
	final int[] leftEdge = {0x10,0x10,0x10,0x10,0x10,0x10,0x10,0x10}; 
	public static final int LEFT_EDGE = 1;

	final int[] rightEdge = {0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01};
	public static final int RIGHT_EDGE = 2;
	
	final int[] bottomEdge = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x1F};
	public static final int BOTTOM_EDGE = 3;
	
	final int[] topEdge = {0x1F,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	public static final int TOP_EDGE = 4;
	
	int[] FREE = {0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	
	// low signal
	// med signal
	// high signal
	int[] lowCell = {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x10};
	int[] medCell = {0x0,0x0,0x0,0x0,0x0,0x01,0x05,0x15};
	int[] highCell= {0x0,0x0,0x01,0x05,0x15,0x15,0x15,0x15};

	// cell towers:
	int[] cellBar1 = {0x0,0x0,0x0,0x0,0x0,0x1F,0x1F,0x1F};
	int[] cellBar2 = {0x0,0x0,0x0,0x1F,0x1F,0x1F,0x1F,0x1F};
	
	int[] cellTower= {0x15,0x15,0x15,0x1F,0x04,0x04,0x04,0x04};
	int[] bar4 = {0x0,0x0,0x0,0x0,0x1F,0x1F,0x1F,0x1F};
	
	int[] leftBattery = {0x1F,0x10,0x10,0x10,0x10,0x10,0x10,0x1F};
	int[] rightBattery = {0x1F,0x01,0x01,0x01,0x01,0x01,0x01,0x1F};
	int[] midBattery = {0x1F,0x00,0x00,0x00,0x00,0x00,0x00,0x1F};
	int[] lightning = {0x01,0x03,0x06,0x0C,0x06,0x0C,0x18,0x10};
	
	/**
	 * Each row uses the low 5 bits, one bit per dot, top row first. The position in this array is
	 * the character code that shows the glyph, so reordering changes what codes 0 to 7 look like.
	 */
	int[][] specialCharSet = {downCaret,cellTower,cellBar1,cellBar2,lightning,leftBattery,midBattery,rightBattery};
	/**
	 * FREE has only 7 rows, so the eighth row of those slots is never written and keeps its
	 * previous content.
	 */
	int[][] specialCharMessage = {downCaret,leftEdge,rightEdge,bottomEdge,topEdge,FREE,FREE,FREE};
	
	/**
	 * These few integers track which special character set is currently
	 * loaded into the LCD, so a set is only written again when it changes.
	 */
	public static final int SPECIAL_CHARS_NORMAL = 0x00;
	public static final int SPECIAL_CHARS_MESSAGE = 0x01;
	/**
	 * -1 matches neither mode, so the first getSpecialCharacters call always loads a set.
	 */
	public int driverMode = -1; // The mode of the driver
	
	/** Binary '1' and '0' (Ascii '1' and '0' relative to the LCD and not to the system) */
	private static final byte VALUE_ON  = 0x31; //Ascii 1
	private static final byte VALUE_OFF = 0x30; //Ascii 0
	
	/**
	// ********************************************************************************
	// ------CONSTRUCTOR------
	// ********************************************************************************
	*/
	
	/**
	 * Sets up the initial GPIO states and configures IO directION
	 */
	public LCDDriver(){
		/** Log the fact that the driver is being constructed */
		Log.info(LOG_ID, "Initiating LCD Driver for RST/SLT Character Cell LCD Screen");
		
		/** Set up the directions and export the GPIO Lines we will be using */
		configureIO();
		// Order matters. Lines must be exported and set to output before init opens their value
		// files and sends commands. Glyphs are loaded only after init has put the controller in
		// 4-bit mode.
		sleeep(5); // Pause for five milliseconds
		/** Begin Initialization Process */
		init();
		sleeep(5); // Pause for five milliseconds
		
		/** Initialize the special characters (Load into RAM of the LCD Module) */
		getSpecialCharacters(SPECIAL_CHARS_NORMAL);
		sleeep(5); // Pause for five milliseconds
		
		calibrateBacklight();
		sleeep(5); // Pause for five milliseconds
	}
	
	/**
	// ********************************************************************************
	// ------------------------------METHODS-----------------------------------
	// ********************************************************************************
	*/
	
	/**
	 * Loads special characters into the CGRAM of the LCD
	 */
	public void getSpecialCharacters(int which){
		// Loads the requested glyph set into the 8 CGRAM slots unless driverMode shows it is
		// already there; any other value of which does nothing. Afterwards the controller
		// addresses CGRAM, and printString's own goTo moves it back to the screen.
		if(which == SPECIAL_CHARS_NORMAL && driverMode != SPECIAL_CHARS_NORMAL){
			driverMode = SPECIAL_CHARS_NORMAL;
			// CGRAM starts at 0x40 and each slot holds 8 rows, so slot i begins at 0x40 + 8*i
			// (slot 3 gives 0x58). Writing character codes 0 to 7 to the screen shows these slots.
			int address = 0x40;	// Initial cGRAM address
			for(int i = 0; i < specialCharSet.length; i++){
				writeCommand(address); // Set GRAM address
				
				sleeep(1);

				// Write 8 bytes to the current GRAM address to be read into 8 customized characters
				for(int j = 0; j < specialCharSet[i].length; j++){
					writeCGRAM(specialCharSet[i][j]);
					
					sleeep(1);

				}// :End for loop j
				address+=8;
				sleeep(1);

			}// :End for loop
		}
		else if(which == SPECIAL_CHARS_MESSAGE && driverMode != SPECIAL_CHARS_MESSAGE){
			driverMode = SPECIAL_CHARS_MESSAGE;
			int address = 0x40;	// Initial cGRAM address 
			for(int i = 0; i < specialCharMessage.length; i++){
				writeCommand(address); // Set GRAM address
				// Write 8 bytes to the current GRAM address to be read into 8 customized characters
				for(int j = 0; j < specialCharMessage[i].length; j++){
					writeCGRAM(specialCharMessage[i][j]);	
					sleeep(1);
				}// :End for loop j
				address+=8;
				
				sleeep(1);
			}// :End for loop
		}
	}
	
	/**
	 * Sends the initial commands used by most LCD displays to initiate setup at start 
	 */
	private void init(){
		//Attempt to instantiate FileOutputStreams for GPIO writes
		try{
			// The streams are static and replaced on each construction. If one fails to open, it
			// and the ones after it stay null. Every later write to those pins then throws, and
			// the setter catches and logs it, so the driver runs on without output.
			gpio70Out = new FileOutputStream(GPIO_70); // RS
			gpio71Out = new FileOutputStream(GPIO_71); // RW
			gpio72Out = new FileOutputStream(GPIO_72); // E
			gpio73Out = new FileOutputStream(GPIO_73); // D4
			gpio74Out = new FileOutputStream(GPIO_74); // D5
			gpio75Out = new FileOutputStream(GPIO_75); // D6
			gpio76Out = new FileOutputStream(GPIO_76); // D7
			gpioBacklight = new FileOutputStream(GPIO_BACKLIGHT);
		}
		catch(Error | Exception e){
			Log.error(LOG_ID, "Error instantiating FileOutputStreams for GPIO writes ",  e);
			
		}
		
		// Three 0x03 writes followed by 0x02 bring the controller to a known state from whatever
		// mode it powered up in, then switch it to 4-bit transfers. Every later command depends on
		// this order.
		writeCommand(0x03);
		sleeep(5); // Pause for five milliseconds
		writeCommand(0x03);
		sleeep(5); // Pause for five milliseconds
		writeCommand(0x03);
		sleeep(5); // Pause for five milliseconds
		// Specify 4-bit interface and 2 lines (5*7 dots)
		writeCommand(0x02);
		sleeep(5); // Pause for five milliseconds
		// 0x28 selects 4-bit data and two-line addressing. It must follow 0x02, because the
		// two-nibble write only works once 4-bit mode is active.
		writeCommand(0x28);
		sleeep(5); // Pause for five milliseconds
		// Turn on display - enter commands for cursor / blink settings here
		writeCommand(0x0E);
		sleeep(5); // Pause for five milliseconds
		// Clear Display
		writeCommand(0x01);
		sleeep(5); // Pause for five milliseconds
		// Set the Entry Mode 
		writeCommand(0x06);
		sleeep(5); // Pause for five milliseconds
	}
	
	/**
	 * private static method for writing commands to the LCD 
	 * @param command
	 */
	private static  synchronized void writeCommand(int command){
		// Each byte goes out as two 4-bit nibbles on DB7..DB4, high nibble first. The controller
		// latches a nibble when E falls, so E is left high between strobes. Example: 0x28 sends
		// 0x2 (only DB5 high), then 0x8 (only DB7 high).
		sleeep(1);
				// Clear RS
				clearRS();
				sleeep(1);
				// Clear RW
				clearRW();
				sleeep(1);
				
				// 0x03 and 0x02 send only their low nibble, in a single strobe. During init the
				// controller is not yet in 4-bit mode and takes one nibble per write.
				if(command != 0x03 && command !=0x02){
					
					//Set the MSB's
					if((command & 0x80) == 0x80)
						setDB7();
					else 
						clearDB7();
					if((command & 0x40) == 0x40)
						setDB6();
					else
						clearDB6();
					if((command & 0x20) == 0x20)
						setDB5();
					else 
						clearDB5();
					if((command & 0x10) == 0x10)
						setDB4();
					else
						clearDB4();
					// Write to BUS
					sleeep(1);
					// Set "E" LOW to write to BUS
					clearEnable();
					sleeep(1);
					// Set "E" HIGH again
					setEnable();
					/***********************/
					sleeep(1);
					//Set the LSB's
					if((command & 0x08) == 0x08)
						setDB7();
					else 
						clearDB7();
					if((command & 0x04) == 0x04)
						setDB6();
					else
						clearDB6();
					if((command & 0x02) == 0x02)
						setDB5();
					else 
						clearDB5();
					if((command & 0x01) == 0x01)
						setDB4();
					else
						clearDB4();
					// Write to BUS
					sleeep(1);
					// Set "E" LOW to write to BUS
					clearEnable();
					
					sleeep(1);
				
					/** VERY IMPORTANT SET ENABLE TO HIGH */
					setEnable();
					sleeep(1);
					
					
				}
				else{
					/** VERY IMPORTANT SET ENABLE TO HIGH */
					setEnable();
					
					if((command & 0x08) == 0x08)
						setDB7();
					else 
						clearDB7();
					if((command & 0x04) == 0x04)
						setDB6();
					else
						clearDB6();
					if((command & 0x02) == 0x02)
						setDB5();
					else 
						clearDB5();
					if((command & 0x01) == 0x01)
						setDB4();
					else
						clearDB4();
					
					// Write to BUS
					sleeep(1);
					// Set "E" LOW to write to BUS
					clearEnable();
					sleeep(1);
					// Set "E" HIGH again
					setEnable();
					sleeep(1);
					
				}// END ELSE statement for non-function-set command 
				
			
	}
	
	public synchronized void reset(){
		// Drives E low, then high, before clearing the display twice; the waits give each clear
		// time to finish.
		sleeep(20);
		clearEnable();
		sleeep(5);
		setEnable();
		sleeep(10);
		writeCommand(0x01);
		sleeep(10);
		
		writeCommand(0x01);
		
		sleeep(5);
	}

	/**
	 * Static synchronized, so it holds the class lock shared with the other static writers, and
	 * one string finishes before another starts.
	 */
	public static synchronized  void printString(int row, int column, String display, boolean clear, int singleChar, boolean isChar){
		// Write Char Only Method 
		if(isChar){
			// Set RW to 0
			clearRW();
			// Clear display
			if(clear)
				writeCommand(0x01);
			// Set E high
			setEnable();
			// In single-character mode singleChar is written at row/column instead of the string;
			// display is not read on this path.
			goTo(row,column);
			// Set RS to 1
			setRS();
		
			if((singleChar & 0x80) == 0x80){
				setDB7();
			}
			else 
				clearDB7();
			if((singleChar & 0x40) == 0x40)
				setDB6();
			else
				clearDB6();
			if((singleChar & 0x20) == 0x20)
				setDB5();
			else 
				clearDB5();
			if((singleChar & 0x10) == 0x10)
				setDB4();
			else
				clearDB4();
			
			// Set E low
			clearEnable();
			// Set E high 
			setEnable();
		
			if((singleChar & 0x08) == 0x08)
				setDB7();
			else 
				clearDB7();
			if((singleChar & 0x04) == 0x04)
				setDB6();
			else
				clearDB6();
			if((singleChar & 0x02) == 0x02)
				setDB5();
			else 
				clearDB5();
			if((singleChar & 0x01) == 0x01)
				setDB4();
			else
				clearDB4();
			// Set E low
			clearEnable();

			// Set E high 
			setEnable();
			
			/** MUST SET BACK TO SOME DEFAULT ADDRESS */
			goTo(-1,-1);
		}// END IF for write Char Only Method
		
		// Write String Only Method
		else{
			try{
				// Rows are 20 cells wide, so text past the edge is cut. Example: column 15 with an
				// 11-character string keeps 5 characters. A column above 20 or a null string makes
				// this throw. The exception is printed and writing continues with the string as
				// given.
				if(column+display.length()>20){
					display = display.substring(0, 20-column);
				}
			}
			catch(Error | Exception e){
				e.printStackTrace();
			}
		/**
		* Method begins here
		*/
			try{
				// Set RW to 0
				clearRW();
				// Clear display
				if(clear)
					{

					writeCommand(0x01);
					sleeep(1);	// Pause for one millisecond
					}
				goTo(row,column);	// Set desired row and column
				// Set RS to 1
				setRS();
			
				int length = display.length();
				
				// E is raised before each character and left high after it, so each falling edge
				// latches exactly one nibble.
				for(int i = 0; i < length; i++){
					/** IMPORTANT ENABLE MUST BE SET HIGH HERE*/
					
					setEnable();
			
					// Only the low 8 bits of each char are sent; codes 0 to 7 show the CGRAM
					// glyphs.
					int data = (int)display.charAt(i);
					//First set the "MSB's" from Left to Right
					if((data & 0x80) == 0x80)
						setDB7();

					else 
						clearDB7();
					if((data & 0x40) == 0x40)
						setDB6();

					else
						clearDB6();
					if((data & 0x20) == 0x20)
						setDB5();

					else 
						clearDB5();
					if((data & 0x10) == 0x10)
						setDB4();

					else
						clearDB4();
					
					// Set "E" LOW to write to BUS
				
					clearEnable();
					
					
					/** WRITE LSB's */
					// Set "E" HIGH again
					setEnable();
					
					//Set the LSB's	
					if((data & 0x08) == 0x08)
						setDB7();
					else 
						clearDB7();
					if((data & 0x04) == 0x04)
						setDB6();
					else
						clearDB6();
					if((data & 0x02) == 0x02)
						setDB5();
					else 
						clearDB5();
					if((data & 0x01) == 0x01)
						setDB4();
					else
						clearDB4();
					// Set "E" LOW to write to BUS
					clearEnable();
					
					/** IMPORTANT ENABLE MUST BE SET HIGH HERE*/
					setEnable();
					
					sleeep(1);
					
				}
				
				// MUST SET BACK TO SOME DEFAULT ADDRESS
				goTo(-1,-1);
				
				sleeep(1);
			}
			catch(Error | Exception e){
				Log.error(LOG_ID, "LCDDriver error writing string to screen: ", e);
			}
		}
	}// END PRINT STRING
	
	
	// THIS IS THE TEST HARNESS
	public static void test(){
		sleeep(5000);
		testPrintString(0,0,"12345678901234567890", true, 0x0, false);
		sleeep(5000);
		writeCommand(0x05);
		sleeep(5000);
		writeCommand(0x1C);
	}
	
	/**
	 * Same as printString's string path but without the 20-column cut.
	 */
	public static synchronized  void testPrintString(int row, int column, String display, boolean clear, int singleChar, boolean isChar){

		// Write Char Only Method
		if(isChar){
			// Set RW to 0
			clearRW();
			// Clear display
			if(clear)
				writeCommand(0x01);
			// Set E high
			setEnable();
			goTo(row,column);
			// Set RS to 1
			setRS();
		
			if((singleChar & 0x80) == 0x80)
				setDB7();
			else 
				clearDB7();
			if((singleChar & 0x40) == 0x40)
				setDB6();
			else
				clearDB6();
			if((singleChar & 0x20) == 0x20)
				setDB5();
			else 
				clearDB5();
			if((singleChar & 0x10) == 0x10)
				setDB4();
			else
				clearDB4();
			
			// Set E low
			clearEnable();
			// Set E high 
			setEnable();
		
			if((singleChar & 0x08) == 0x08)
				setDB7();
			else 
				clearDB7();
			if((singleChar & 0x04) == 0x04)
				setDB6();
			else
				clearDB6();
			if((singleChar & 0x02) == 0x02)
				setDB5();
			else 
				clearDB5();
			if((singleChar & 0x01) == 0x01)
				setDB4();
			else
				clearDB4();
			// Set E low
			clearEnable();

			// Set E high 
			setEnable();
			
			/** MUST SET BACK TO SOME DEFAULT ADDRESS */
			goTo(-1,-1);
		}
		
		
		// Write String Only Method
		else{
			try{
				
				
				
				// Set RW to 0
				clearRW();
				// Clear display
				if(clear)
					{

					writeCommand(0x01);
					sleeep(1);	// Pause for one millisecond
					}
				goTo(row,column);	// Set desired row and column
				// Set RS to 1
				setRS();
			
				int length = display.length();
				
				for(int i = 0; i < length; i++){
					/** IMPORTANT ENABLE MUST BE SET HIGH HERE*/
					
					setEnable();
			
					int data = (int)display.charAt(i);
					//First set the "MSB's" from Left to Right
					if((data & 0x80) == 0x80)
						setDB7();

					else 
						clearDB7();
					if((data & 0x40) == 0x40)
						setDB6();

					else
						clearDB6();
					if((data & 0x20) == 0x20)
						setDB5();

					else 
						clearDB5();
					if((data & 0x10) == 0x10)
						setDB4();

					else
						clearDB4();
					
					
					// Set "E" LOW to write to BUS
				
					clearEnable();
					
					/** WRITE LSB's */
					// Set "E" HIGH again
					setEnable();
				
					//Set the LSB's	
					if((data & 0x08) == 0x08)
						setDB7();
					else 
						clearDB7();
					if((data & 0x04) == 0x04)
						setDB6();
					else
						clearDB6();
					if((data & 0x02) == 0x02)
						setDB5();
					else 
						clearDB5();
					if((data & 0x01) == 0x01)
						setDB4();
					else
						clearDB4();
					// Set "E" LOW to write to BUS
					clearEnable();
					
					/** IMPORTANT ENABLE MUST BE SET HIGH HERE*/
					setEnable();
					
					sleeep(1);
					
				}
				
				// MUST SET BACK TO SOME DEFAULT ADDRESS
				goTo(-1,-1);
				
				sleeep(1);
			}
			catch(Error | Exception e){
				Log.error(LOG_ID, "LCDDriver error writing string to screen: ", e);
			}
		}

	}

	public void testCGRAM(){
	}
	/**
	 * Sends one byte with RS high. It lands in CGRAM after a CGRAM address command, and on the
	 * screen after goTo. Each step waits 1 ms, 15 ms per byte. With the caller's extra pause that
	 * is about 16 ms, so loading 8 slots of 8 rows takes roughly a second.
	 */
	public void writeCGRAM(int data){
		setRS();
		
		sleeep(1);

		setEnable();
		
		sleeep(1);

		clearRW();
		
		sleeep(1);
		
		if((data & 0x80) == 0x80){
			setDB7();
		}
		else{ 
			clearDB7();
		}
		sleeep(1);

		if((data & 0x40) == 0x40){
			setDB6();
		}
		else{
			clearDB6();
		}
		
		sleeep(1);

		if((data & 0x20) == 0x20){
			setDB5();
		}
		else{ 
			clearDB5();
		}
		
		sleeep(1);

		if((data & 0x10) == 0x10){
			setDB4();
		}
		else{
			clearDB4();
		}
		
		sleeep(1);

		
		clearEnable();
		
		sleeep(1);

		
		setEnable();
		
		sleeep(1);

		
		if((data & 0x08) == 0x08)
			setDB7();
		else 
			clearDB7();
		
		sleeep(1);

		if((data & 0x04) == 0x04)
			setDB6();
		else
			clearDB6();
		
		sleeep(1);

		if((data & 0x02) == 0x02)
			setDB5();
		else 
			clearDB5();
		
		sleeep(1);

		if((data & 0x01) == 0x01)
			setDB4();
		else
			clearDB4();
		
		sleeep(1);
		
		clearEnable();
		
		sleeep(1);
		
		setEnable();
		
		sleeep(1);
		
	}
	
	// Method to change Special character
	public void printCGRAM(int row, int col, int[] dataSet){
		// Writes eight rows of dataSet at whatever address the controller currently points to.
		// dataSet needs at least 8 entries, else ArrayIndexOutOfBoundsException.
		sleeep(2);

		for(int i=0;i<8;i++){
			setRS();
			
			sleeep(1);
	
			setEnable();
			
			sleeep(1);
	
			clearRW();
			
			sleeep(1);
			
			int data = dataSet[i];
			if((data & 0x80) == 0x80){
				setDB7();
			}
			else{
				clearDB7();
			}
			if((data & 0x40) == 0x40){
				setDB6();
			}
			else{
				clearDB6();
			}
			if((data & 0x20) == 0x20){
				setDB5();
			}
			else{
				clearDB5();
			}
			if((data & 0x10) == 0x10){
				setDB4();
			}
			else{
				clearDB4();
			}
			
			clearEnable();
			
			sleeep(1);
			
			setEnable();
			
			sleeep(1);
			
			if((data & 0x08) == 0x08)
				setDB7();
			else 
				clearDB7();
			if((data & 0x04) == 0x04)
				setDB6();
			else
				clearDB6();
			if((data & 0x02) == 0x02)
				setDB5();
			else 
				clearDB5();
			if((data & 0x01) == 0x01)
				setDB4();
			else
				clearDB4();
			clearEnable();
			
			sleeep(1);

			
			setEnable();
			
			sleeep(1);
			
		}
	}
	
	public static synchronized void goTo(int row, int col){
		// Any row other than 0 to 3 leaves the offset at 0.
		int rowOffset = 0;
		// Specify which row to set addresses for
		if(row == 0)
			rowOffset = 0;
		else if(row == 1)
			rowOffset = 0x40;
		else if(row == 2)
			rowOffset = 20;
		else if(row == 3)
			rowOffset = 84;

		sleeep(1);
		// Set-DDRAM-address command: 0x80 plus the cell address. Offsets 20 and 84 (0x54) make
		// rows 2 and 3 continue rows 0 and 1 after 20 columns. Example: row 2, column 5 gives
		// 0x80|25 = 0x99.
		writeCommand(0x80|(rowOffset+col));
		sleeep(1);
	}
	
	public static synchronized void cursorBlink(boolean state){
		// 0x0F turns display, cursor and blink on. 0x0E keeps the cursor but stops blinking,
		// matching init.
		if(state)
		 writeCommand(0x0F);
		else
		 writeCommand(0x0E);
	}
	
	public static void cursorBlink(boolean state, int row, int col){
			// Moves the address first so the cursor shows at row/col.
			goTo(row,col);
			if(state)
			 writeCommand(0x0F);
			else
			 writeCommand(0x0E);
	}
	
	/**
	 * sysfs value files take the text "1" or "0", hence the ASCII bytes. Each write is flushed so
	 * the pin changes before the next step. Failures are logged, not thrown.
	 */
	public static synchronized void setEnable(){
		try{
			gpio72Out.write(VALUE_ON);
			gpio72Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set Enable (GPIO72) ", e);
		}
	}
	
	public static synchronized void clearEnable(){
		try{
			gpio72Out.write(VALUE_OFF);
			gpio72Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear Enable (GPIO72) ", e);
		}
	}

	public static synchronized void setRW(){
		try{
			gpio71Out.write(VALUE_ON);
			gpio71Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set RW (GPIO71) ", e);
		}
	}
	
	public static synchronized void clearRW(){
		try{
			gpio71Out.write(VALUE_OFF);
			gpio71Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear RW (GPIO71) ", e);
		}
	}
	
	public static synchronized void setRS(){
		try{
			gpio70Out.write(VALUE_ON);
			gpio70Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set RS (GPIO70) ", e);
		}
	}
	
	public static synchronized void clearRS(){
		try{
			gpio70Out.write(VALUE_OFF);
			gpio70Out.flush();
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear RS (GPIO70) ", e);
		}
	}
	
	/**
	 * Returns false when the write failed; callers in this class ignore the result.
	 */
	public static synchronized boolean setDB4(){
		try{
			gpio73Out.write(VALUE_ON);
			gpio73Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set DB4 (GPIO73) ", e);
			return false;
		}
	}
	
	public static synchronized boolean clearDB4(){
		try{
			gpio73Out.write(VALUE_OFF);
			gpio73Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear DB4 (GPIO73) ", e);
			return false;
		}
	}
	
	public static synchronized boolean setDB5(){
		try{
			gpio74Out.write(VALUE_ON);
			gpio74Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set DB5 (GPIO74) ", e);
			return false;
		}
	}
	
	public static synchronized boolean clearDB5(){
		try{
			gpio74Out.write(VALUE_OFF);
			gpio74Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear DB5 (GPIO74) ", e);
			return false;
		}
	}
	
	public static synchronized boolean setDB6(){
		try{
			gpio75Out.write(VALUE_ON);
			gpio75Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set DB6 (GPIO75) ", e);
			return false;
		}
	}
	
	public static synchronized boolean clearDB6(){
		try{
			gpio75Out.write(VALUE_OFF);
			gpio75Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear DB6 (GPIO75) ", e);
			return false;
		}
	}
	
	public static synchronized boolean setDB7(){
		try{
			gpio76Out.write(VALUE_ON);
			gpio76Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to set DB7 (GPIO76) ", e);
			return false;
		}
	}
	
	public static synchronized boolean clearDB7(){
		try{
			gpio76Out.write(VALUE_OFF);
			gpio76Out.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.error(LOG_ID, "Failed to clear DB7 (GPIO76) ", e);
			return false;
		}
	}
	
	/**
	 * Writes to the timer's run file; period and duty come from calibrateBacklight.
	 */
	public static synchronized boolean turnOnBackLight(){
		try{
			gpioBacklight.write(VALUE_ON);
			gpioBacklight.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to turn on backlight ", e);
			return false;
		}
	}

	public static synchronized boolean turnOffBackLight(){
		try{
			gpioBacklight.write(VALUE_OFF);
			gpioBacklight.flush();
			return true;
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to turn off backlight ", e);
			return false;
		}
	}
	
	public static synchronized boolean readCharge(){
		// Reads only the first byte. '1' gives true; '0', any other byte, end of file (-1) or a
		// failure all give false.
		try(FileInputStream in = new FileInputStream(InformationDaemon.deviceFile("/sys/class/gpio/gpio44/value").getPath());){
			int charge = in.read();
			if(charge == VALUE_OFF)
				return false;
			else if(charge == VALUE_ON)
				return true;
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to read charge GPIO ", e);
		}
		
		return false;
	}
	
	public static void calibrateBacklight(){
		// period_ns and duty_ns are both 2,000,000 ns: a 2 ms period (500 Hz) with the output
		// active for the whole period.
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/devices/ocp.3/48046000.timer/period_ns").getPath());){
			out.write("2000000".getBytes());
			out.flush();
			out.close();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to set backlight period ", e);
		}
		
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/devices/ocp.3/48046000.timer/duty_ns").getPath());){
			out.write("2000000".getBytes());
			out.flush();
			out.close();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to set backlight duty", e);
		}
		
	}

	
	/**
	 * Configures the GPIO Lines for the LCD Driver usage. You MUST export the
	 * GPIO Lines before you can write to them.
	 */
	public void configureIO(){
		// Each line must be exported before its direction file exists, so export is written first,
		// then "out". Writing export for a line already exported fails. That failure is logged and
		// ignored, so repeated calls keep going.
		Log.info(LOG_ID, "LCDDriver configureIO()");
		sleeep(1);
		// Export GPIO 70
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("70".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 70 (Or it has been exported) ");
		}
		sleeep(1);
		
		// Configure Output for GPIO 70
		try(FileOutputStream out = new FileOutputStream(GPIO_70_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 70 direction as out ", e);
		}
		sleeep(1);
		
		// Export GPIO 71
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("71".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 71 (Or it has been exported) ");
		}
		sleeep(1);
		
		// Configure Output for GPIO 71
		try(FileOutputStream out = new FileOutputStream(GPIO_71_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID, "Failed to set GPIO 71 direction as out ", e);
		}
		sleeep(1);
		
		// Export GPIO 72 
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("72".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 72 (Or it has been exported) ");
		}
		sleeep(1);
		
		// Configure Output for GPIO 72
		try(FileOutputStream out = new FileOutputStream(GPIO_72_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 72 direction as out ", e);
		}
				// Export GPIO 73
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("73".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 73 (Or it has been exported) ");
		}

		sleeep(1);
		
		// Configure Output for GPIO 73
		try(FileOutputStream out = new FileOutputStream(GPIO_73_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 73 direction as out ", e);
		}
		sleeep(1);
		
		
		
		sleeep(1);
		
		
		// Export GPIO 74
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("74".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 74 (Or it has been exported) ");
		}
		
		sleeep(1);
		
		// Configure Output for GPIO 74
		try(FileOutputStream out = new FileOutputStream(GPIO_74_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 74 direction as out ", e);
		}
		sleeep(1);
		
		// Export GPIO 75 
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("75".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 75 (Or it has been exported) ");
		}
		sleeep(1);
		
		// Configure Output for GPIO 75
		try(FileOutputStream out = new FileOutputStream(GPIO_75_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 75 direction as out ", e);
		}
		sleeep(1);
		
		// Export GPIO 76
		try(FileOutputStream out = new FileOutputStream(InformationDaemon.deviceFile("/sys/class/gpio/export").getPath());){
			out.write("76".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed export GPIO 76 (Or it has been exported) ");
		}
		sleeep(1);
		
		// Configure Output for GPIO 76
		try(FileOutputStream out = new FileOutputStream(GPIO_76_DIRECTION);){
			out.write("out".getBytes());
			out.flush();
		}
		catch(Exception | Error e){
			Log.warn(LOG_ID,"Failed to set GPIO 76 direction as out ", e);
		}
		
	}/* END configure IO**/
	
	/**
	 * An interrupt ends the pause early and is only logged. Thread.sleep clears the interrupt
	 * status when it throws, so callers do not see it.
	 */
	private static void sleeep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ex) {
			Log.error(LOG_ID,"Thread.sleep has thrown an interrupt exception in LCD Driver:", ex);
		}
	}
}/* :End of LCDDriver Class */

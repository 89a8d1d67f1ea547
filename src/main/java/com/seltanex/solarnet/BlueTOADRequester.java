/*
 * Runs as a background thread that polls the BlueTOAD site for live travel-time pairs and stores
 * them as readings. Each round, doFetch collects the distinct group IDs of Smartzone sensors named
 * "BlueTOAD-group-…", and getPairFeed handles each one. getPairFeed logs in, downloads that
 * group's pair XML, and passes it to one shared SAX handler. Before each parse, the handler is
 * given the organization ID, and sometimes a temporary group ID, through processingInstruction.
 * Each Pair element becomes a TravelTimeReading, and a pair data-source sensor is created if none
 * exists. The reading is saved only when some sensor's source name contains the pair ID.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.util.Utilities;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BlueTOADRequester extends Thread
	{	
	/**
	 * Tag passed to every Log call in this class.
	 */
	private final static String LOG_ID ="BlueTOADRequester";
	
	// cleared to stop the fetch loop
	volatile boolean running = true; 
	
	/**
	 * Static so that main can set it before construction. When it is true, the constructor fetches
	 * one feed at once, and store() prints each reading instead of creating sensors or saving.
	 */
	public static boolean testing_feed_retrieval = false;
			
	private final boolean debug = false;
	
	
	// Setting seltanex.bluetoadUrl names the site.
	private final String SITE_URL = System.getProperty("seltanex.bluetoadUrl", "https://bluetoad.trafficcast.com");
	/**
	 * getPairFeed calls this page twice, first with GET and then with POST, on the same client as
	 * the feed request. Whatever session the login sets up is therefore used for the download.
	 */
	private final String LOG_IN_URL = SITE_URL + "/user/login";
	private final String DEVICE_INFO_URL = SITE_URL + "/xml/bt_devices";
	/**
	 * A group ID is added as an extra path segment. Group IDs starting with "temp" use this base
	 * address unchanged.
	 */
	private final String PAIR_INFO_URL = SITE_URL + "/xml/bt_pairs/live";
	private final String TRAVEL_DATA_URL = SITE_URL + "/xml/traveldata";
	
	/**
	 * One parser instance is used for every feed. SAX parsers are not guaranteed thread-safe, and
	 * doFetch is synchronized, so feeds are parsed one at a time.
	 */
	SAXParser saxParser;
	DefaultHandler device_information_handler;
	/**
	 * Built once by definePairFeedHandler and reused for every feed. Its fields carry values from
	 * one callback to the next, and from one feed into the next.
	 */
	DefaultHandler pair_information_handler;
	
	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'");
	/**
	 * The XXX pattern accepts an offset written like "-05:00", or "Z" for UTC. This format is the
	 * one applied to LastMatch text.
	 */
	SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		
	
	/**
	 * If building the parser or the handler throws, the error is only logged and construction
	 * finishes. Any later parse then fails inside getPairFeed's catch.
	 */
	public BlueTOADRequester()
		{
			
		Log.info(LOG_ID,"Starting up the BlueTOAD requester");
		
		try
			{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the feed is downloaded, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to the Xerces parser. A factory that does not
			// recognise it throws, and the exception falls to the catch below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = factory.newSAXParser();
			definePairFeedHandler();

			}
		catch(Exception e)
			{
			Log.error(LOG_ID, e);
			}
		
		if(testing_feed_retrieval)
			{
			String user = "<USERNAME>";
			String password = "<PASSWORD>";
			
			getPairFeed( user, password, "FTE" , "" );			
			
			}	
		
		}
		
	
	@Override
	public void run()
		{
		// running is checked once per round, so clearing it takes effect only after the current
		// fetch and pause end.
		while (running)
			{
			try
				{
				// Skips the round while a fetch is still marked in progress. doFetch is public, so
				// a fetch may have been started from another thread.
				if(!fetching) doFetch();
				
				}
			catch(Exception | Error ex)
				{
				// Catching Error as well as Exception keeps the polling thread alive after any
				// failure within a round.
				Log.error(LOG_ID, ex);
				}
			finally
				{
				// Done in finally so the pause happens even after a failure. Without it, repeated
				// errors would loop with no wait.
				Utilities.sleep(30000*2  );
				}
			}
		}
	
	boolean fetching = false;
	
	/**
	 * Requests each distinct group's feed once per call. The fetching flag marks the call as in
	 * progress, so run() can skip a round that overlaps it.
	 */
	public synchronized void doFetch()
		{
			fetching = true;
			try
				{

			// Several group sensors can share a group ID, and this set makes sure each group is
			// downloaded once. For example, sensors with groupIDs A, A and B lead to two
			// getPairFeed calls.
			HashSet<String> groupIDs = new HashSet<String>();

			// 2 is also the type number that storeDataSource writes on the pair sensors it
			// creates.
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);

			for (SmartzoneSensor sensor : sensors)
				{
				
				// The try is per sensor, so a sensor with missing fields, such as a null name, is
				// logged and the rest are still processed.
				try
					{
				
					if (sensor.sensor != null && sensor.sensor.name.startsWith("BlueTOAD-group-"))
						{
						if (!groupIDs.contains(sensor.sensor.groupID))
							{
							groupIDs.add(sensor.sensor.groupID);
							getPairFeed(sensor.sensor.accessUsername, sensor.sensor.accessPassword, sensor.sensor.groupID, sensor.organizationID);
							}
						}
					}
				catch(Exception | Error ex)
					{
					Log.error(LOG_ID, ex);
					}
				}

				}
			finally
				{
				// Cleared in finally so that an exception cannot leave fetching stuck at true,
				// which would make run() skip every later round.
				fetching=false;
				}

		}
	
	/**
	 * Runs login GET, login POST, feed GET and parse, in that order, on one new client. Every
	 * failure, including an HTTP error status or a parse error, is printed and swallowed, so
	 * doFetch moves on to the next group.
	 */
	private void getPairFeed(String user, String password, String groupID, String organizationID)
		{
		// try-with-resources closes the client after each group, so every group gets its own
		// login.
		try (CloseableHttpClient httpclient = HttpClientBuilder.create().build())
			{
			HttpGet httpget = new HttpGet(LOG_IN_URL);
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();	        
			// The body is consumed so the connection is released before the next request on the
			// same client.
			EntityUtils.consume(entity);			
			
	        HttpPost httpost = new HttpPost(LOG_IN_URL);

	        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        nvps.add(new BasicNameValuePair("name", user));
	        nvps.add(new BasicNameValuePair("pass", password)); 
	        nvps.add(new BasicNameValuePair("op","Log in"));
	        nvps.add(new BasicNameValuePair("form_id","user_login"));
	        

	        // The form is encoded as UTF-8, so credentials with non-ASCII characters are sent in
	        // UTF-8.
	        httpost.setEntity(new UrlEncodedFormEntity(nvps,StandardCharsets.UTF_8));	        
	        
	        response = httpclient.execute(httpost);
	        entity = response.getEntity();	        
	        EntityUtils.consume(entity);
	        
	        String feed_url;
	        // For a temporary group ID, the handler gets that ID first. When the feed's Pairs
	        // element supplies the real groupName, a stored sensor "BlueTOAD-group-temp1" is
	        // renamed to "BlueTOAD-group-" plus that name.
	        if(groupID.startsWith("temp"))
	        	{
		        feed_url = PAIR_INFO_URL;
		        pair_information_handler.processingInstruction("updateStoredGroupID", groupID);
	        	}
	        else
	        	feed_url = PAIR_INFO_URL + "/"+groupID;
	        
	        HttpGet xml = new HttpGet(feed_url);	        
	        // BasicResponseHandler returns the body as a string and throws for any status of 300
	        // or above, so an error page is never parsed.
	        ResponseHandler<String> xml_handler = new BasicResponseHandler();
	        
	        String xml_response = httpclient.execute(xml, xml_handler);
	        
	        // This must be set before parsing, because store() reads organizationID each time a
	        // Pair element closes.
	        pair_information_handler.processingInstruction("organizationID", organizationID);
	        
	        // An empty body is not parsed, so no readings or sensors come from it.
	        if(!xml_response.isEmpty())
	        	saxParser.parse(new InputSource(new StringReader(xml_response)), pair_information_handler);
            			
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		
		}
		
	/**
	 * The handler works with boolean flags. startElement sets the flag for the element just
	 * opened, characters writes text into ttr according to which flags are set, and endElement
	 * clears the flag. A closing Pair triggers store().
	 */
	private void definePairFeedHandler()
		{
		this.pair_information_handler = new DefaultHandler() 
			{
				
				String organizationID;
				String groupID;
				String updateStoredGroupID = "";
				// The reading being filled for the current Pair element.
				TravelTimeReading ttr;
				// Set from the Pairs element's units attribute, and applied to speeds read
				// afterwards.
				boolean isMPH = false;
				
                boolean date = false;
                
                boolean pairID = false;
                boolean name  = false;
                boolean fromDeviceID  = false;
                boolean toDeviceID  = false;
                boolean deviceID = false;
                boolean distance  = false;
                boolean direction  = false;
                boolean speedLimit  = false;
                boolean roadClass  = false;
                boolean method  = false;
                boolean status = false;
                boolean lastMatchTime  = false;
                boolean speedKPH  = false;
                boolean histSpeedKPH  = false;
                boolean travelTime = false; // in seconds
                
                // getPairFeed calls this directly, using it as a way to pass values in rather than
                // as a parser callback. Names other than these two are ignored.
                public void processingInstruction(String name, String value)
                	{
                	if(name.equals("organizationID"))
                		organizationID = value;
                	else if (name.equals("updateStoredGroupID"))
                		updateStoredGroupID = value;
                	}

                // Elements are matched on qName, so names must appear exactly as written here. If
                // a Pairs element lacks a units attribute, the null dereference is logged, groupID
                // is left unchanged, and parsing goes on.
                @Override
                public void startElement(String uri, String localName, 
                   String qName, Attributes attributes) throws SAXException 
                   	{                
                	try
                		{
	                	if (qName.equals("AsOf"))
	                		this.date = true;
	                	if (qName.equals("Pairs"))
	                		{
	                		this.isMPH = attributes.getValue("units").equals("mi");
	                		this.groupID = attributes.getValue("groupName");
	                		
	                		// The temporary group sensor is renamed as soon as the real group name
	                		// is known, before any Pair is stored.
	                		if(!updateStoredGroupID.isEmpty())
	                			updateStoredGroupSensor(updateStoredGroupID, groupID);	                			
	                		}	         		
	                	// A new reading for each Pair, so values from the previous pair do not
	                	// carry over.
	                	if (qName.equals("Pair"))
	                		ttr = new TravelTimeReading();    			                  	  		
	                	if (qName.equals("PairID"))
	                		this.pairID = true;
	                	if (qName.equals("Name"))
	                		this.name = true;
	                	if (qName.equals("FromDevice"))
	                		this.fromDeviceID = true;
	                	if (qName.equals("ToDevice"))
	                		this.toDeviceID = true;
	                	// DeviceID occurs inside both FromDevice and ToDevice. characters combines
	                	// this flag with those two to decide which end the ID belongs to.
	                	if (qName.equals("DeviceID"))
	                		this.deviceID = true;
	                	if( qName.equals("Distance"))
	                		this.distance = true;
	                	if(qName.equals("Direction"))
	                		this.direction = true;
	                	if(qName.equals("SpeedLimit"))
	                		this.speedLimit = true;
	                	if(qName.equals("RoadClass"))
	                		this.roadClass = true;
	                	if(qName.equals("Method"))
	                		this.method = true;
	                	if(qName.equals("Status"))
	                		this.status = true;
	                	if(qName.equals("LastMatch"))
	                		this.lastMatchTime = true;
	                	if(qName.equals("Speed"))
	                		this.speedKPH = true;
	                	if(qName.equals("HistSpeed"))
	                		this.histSpeedKPH = true;
	                	if(qName.equals("TravelTime"))
	                		this.travelTime = true;
                		}
                	catch(Exception e)
                		{
                		Log.error(LOG_ID,"Issue starting element %s", qName);
                		}
                   	} 

                @Override
                public void endElement(String uri, String localName, String qName)
                   throws SAXException 
                   	{
                	
                	try
                		{
	                	if (qName.equals("AsOf"))
	                		this.date = false;	         
	                	
	                	// Pair closes only after all its children, so store() sees every field
	                	// read for that pair.
	                	if (qName.equals("Pair"))
	                		store();	  		
	                	if (qName.equals("PairID"))
	                		this.pairID = false;
	                	if (qName.equals("Name"))
	                		this.name = false;
	                	if (qName.equals("FromDevice"))
	                		this.fromDeviceID = false;
	                	if (qName.equals("ToDevice"))
	                		this.toDeviceID = false;
	                	if (qName.equals("DeviceID"))
	                		this.deviceID = false;
	                	if( qName.equals("Distance"))
	                		this.distance = false;
	                	if(qName.equals("Direction"))
	                		this.direction = false;
	                	if(qName.equals("SpeedLimit"))
	                		this.speedLimit = false;
	                	if(qName.equals("RoadClass"))
	                		this.roadClass = false;
	                	if(qName.equals("Method"))
	                		this.method = false;
	                	if(qName.equals("Status"))
	                		this.status = false;
	                	if(qName.equals("LastMatch"))
	                		this.lastMatchTime = false;
	                	if(qName.equals("Speed"))
	                		this.speedKPH = false;
	                	if(qName.equals("HistSpeed"))
	                		this.histSpeedKPH = false;
	                	if(qName.equals("TravelTime"))
	                		this.travelTime = false;
                		}
                	catch(Exception e)
                		{
                		Log.error(LOG_ID,"Issue ending element %s", qName);
                		e.printStackTrace();
                		}
                   	}

                // Each value is parsed from the text of a single callback. The code therefore
                // relies on each element's text arriving in one call.
                @Override
                public void characters(char ch[], int start, int length) 
                   throws SAXException 
                   	{
                	try
                		{
	                      // length of the trailing timezone offset on LastMatch
	                      int b_length = 6;
	
	                      if(date)  
	                    	  {
	                    	  }
	                     
	                      // The pair ID is built as the prefix, the group name and the parsed
	                      // number. For example, group "G7" with text "042" gives
	                      // "BlueTOAD-G7-42".
	                      if(pairID)
	                    	  ttr.pairID = "BlueTOAD-"+ this.groupID +"-"+ Integer.parseInt((new String(ch,start,length)));
	                      if(name)
	                    	  ttr.name = new String(ch, start, length);  
	                      // Inside FromDevice, the DeviceID text becomes the starting device. For
	                      // example, "17" sets fromDeviceID to 17.
	                      if(fromDeviceID && deviceID)  
	                    	  ttr.fromDeviceID = Integer.parseInt((new String(ch,start,length)));
	                      if(toDeviceID && deviceID)  
	                    	  ttr.toDeviceID = Integer.parseInt((new String(ch,start,length)));
	                      if( distance)
	                    	  ;
	                      if(direction)
	                    	  ;
	                      if(speedLimit)
	                    	  ;
	                      if(roadClass)
	                    	  ;
	                      if(method)
	                    	  ;
	                      if(status)
	                    	  ;
	                      // The text, ending in a timezone offset such as "+00:00", is parsed with
	                      // f2, which applies the offset. Text that does not parse is dated 0.
	                      if(lastMatchTime)
	                    	  ttr.date = getDateMs  (new String(ch, start, length),f2);
	                      if(speedKPH)
	                    	  {
	                    	  int value = Integer.parseInt( new String(ch, start, length) );
	                    	  // Miles per hour are converted to kilometres per hour and truncated.
	                    	  // For example, 30 mph gives (int) 48.28, which is 48.
	                    	  if(this.isMPH)
	                    		  value = (int) ( 1.60934 * value);
	                    	  ttr.speedKPH = value;
	                    	  }
	                      if(histSpeedKPH)
	                    	  {
	                    	  try
	                    		  {
	                    		  double value = Double.parseDouble( new String(ch, start, length) );
	                    		  if(this.isMPH)
	                    			  value = (int) ( 1.60934 * value);
	                    		  }
	                    	  catch(Exception e)
	                    		  {
	                    		  e.printStackTrace();
	                    		  }
	                    	  }
	                      // The feed gives seconds, and the reading stores minutes. For example,
	                      // 150 becomes 2.5.
	                      if(travelTime)
	                    	  {
	                    	  double seconds = (double) Integer.parseInt(new String(ch, start, length));
	                    	  ttr.travelTime = seconds / 60.0;
	                    	  }
                		}
                	catch(Exception e)
                		{
                		// Text that does not parse as a number is logged, the field keeps its
                		// earlier value, and parsing continues.
                		Log.error(LOG_ID + " while processing characters.",e);
                		}
                   	}
                 
                // Makes sure a data-source sensor exists for the pair. The reading is then saved
                // only if at least one sensor's source name contains the pair ID.
                private void store()
                	{
                
                	if(testing_feed_retrieval)
                		{
                		System.out.println("Would save " + ttr.toString() );
                		return;
                		}
                		
                	// The source it creates is named with the pair ID plus " Travel Time", so the
                	// contains test below matches it.
                	storeDataSource( organizationID, ttr.pairID);	                
                	boolean shouldSave = false;
	                
	                SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
	                
	                for ( SmartzoneSensor sensor : sensors )
	                	{
	                	if(sensor.source == null)
	                		continue;
	                	
	                	if( sensor.source.name.contains(ttr.pairID+"") )
	                		shouldSave = true;	                		
	                	}
	                
	                if(shouldSave)
	                	ttr.save();	                			
                	}
                
              
            };
    	}
	

	
	/**
	 * Returns epoch milliseconds. SimpleDateFormat.parse reads from the start of the text and
	 * ignores anything after what it parsed.
	 */
	private long getDateMs(String date, SimpleDateFormat format)
		{
		try
			{
			Date d = format.parse(date);			
			return d.getTime();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return 0;
			}		
		}
		
	/**
	 * Renames every stored group sensor named "BlueTOAD-group-" plus the temporary ID, updates its
	 * groupID, and saves it. Sensors without a sensor record are skipped.
	 */
	private void updateStoredGroupSensor(String tempGroupID, String groupID) 
		{
		SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
		 
		for ( SmartzoneSensor sensor : sensors )
			{
			if(sensor.sensor == null)
        		continue;
			
			if( sensor.sensor.name.equals("BlueTOAD-group-"+tempGroupID) )
				{
				sensor.sensor.name = "BlueTOAD-group-"+groupID;
				sensor.sensor.groupID = groupID;
				sensor.save();
				}
			}			
		}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing BlueTOADRequester.
	 */
	public class DeviceInformation
		{	
		public int deviceID;
		public String name;
		public double lat; // in degrees
		public double lon; // in degrees
			
		public DeviceInformation(int id, String name, double lat, double lon)
			{
			this.deviceID = id;
			this.name = name;
			this.lat = lat;
			this.lon = lon;
			}
			
		}
	
	
	/**
	 * Looks for an existing sensor whose id equals blueToadID. Only if none is found does it build
	 * a type-2 PhysicalSensor holding one ItsSensor, which offers one travel-time source, and save
	 * it through Morphia. Errors are logged and not rethrown.
	 */
	public void storeDataSource( String organizationID, String blueToadID)
		{
		try
			{
			boolean stored = false;
			
			for ( SmartzoneSensor sensor : SmartzoneSensor.getSensors(2) )
				{
				if  ( sensor.sensor !=null && sensor.sensor.id.equals(blueToadID) )
					stored = true;
				}
			
			if (!stored)
				{
				
				Log.info(LOG_ID,"Storing a new BlueTOAD sensor for: %s",blueToadID);
				
				PhysicalSensor sensor = new PhysicalSensor();
				sensor.type = 2;
				// The same ID is used for the physical sensor, the ItsSensor and its source, which
				// links them.
				sensor.id = blueToadID;
				sensor.organizationID = organizationID;
				
				MsgItsDataSources.ItsSensor pairSensor = new MsgItsDataSources.ItsSensor();
				pairSensor.id = blueToadID;
				pairSensor.name = blueToadID;
				pairSensor.type = 2;				
				
				pairSensor.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
				
				MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();	
				
				s.readingType = 5;
				s.sensorType = 2;
					
				s.name = blueToadID+ " Travel Time";
				s.id = blueToadID;
				
				pairSensor.sourcesProvided.add(s);		
				
				sensor.sensor = pairSensor;
				
				SolarNetServer.getMorphiaDS().save(sensor);
				}

			

			}
		catch(Exception e)
			{
			Log.error(LOG_ID + "storeDataSource", e);
			}
		}
	
	
/**
 * The flag is set before construction because the constructor reads it. The thread is never
 * started here.
 */
public static void main(String[] args) 
	{
	BlueTOADRequester.testing_feed_retrieval = true;
	new BlueTOADRequester();
	
	}

}

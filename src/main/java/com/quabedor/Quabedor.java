/*
 * Serves as the MIDlet entry point and a static hub that the rest of the app calls. The
 * constructor records the single instance and startApp creates the UI handler. startPoint builds
 * the AppController2 once, copies vendor, model and capability flags from its data table, then
 * either resumes a busy controller or shows screen 0 and starts a session. The static getters read
 * JAD attributes through the instance, so they work only after construction. Resources are looked
 * up first in packed chunk files and otherwise on the class path, with the chunk cache shared
 * under one lock.
 */
package com.quabedor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.AppController;
import unnamed.ContactGroup;
import unnamed.AppController2;
import unnamed.TextUtil;
import unnamed.AccountInfo;

public class Quabedor extends MIDlet implements HandlerUIIFace{
	private AppController2 controller;
	private boolean started;
	private static Quabedor instance;
	/**
	 * Starts true and is cleared only by startPoint when the data table's Properties list names
	 * platformRequestNotSupported; needsSoundReload is set the same way.
	 */
	private static boolean platformRequestSupported=true;
	private static boolean needsSoundReload;
	private static String vendor="";
	private static String model="";
	
	private static final byte MAX_CHUNKS_COUNT = 25;
	// chunks of the packed resource set that was read last
	private static byte[][] resourceChunks = new byte[MAX_CHUNKS_COUNT][];
	/**
	 * Header position of the chunk set now held in resourceChunks; a cached chunk is served only
	 * when the requested resource's header matches it.
	 */
	private static int currentChunk = 0;
public static HandlerUI uiHandler;
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		AppController.getInstance().shutdown();
		AccountInfo.cleanup();
	}

	/**
	 * Packed bytes are used when found; on null the name goes to Image.createImage as a class-path
	 * resource. IOException from chunk reading propagates.
	 */
	public static Image loadImage(String filename) throws IOException {
		byte[] png = loadResourceBytes(filename);
		return png == null ? Image.createImage(filename) : Image.createImage(png, 0, png.length);
	}
	
	/**
	 * An IOException from the packed lookup is swallowed and treated as a miss, falling back to
	 * the String class's resource stream.
	 */
	public static InputStream openResource(String filename) {
		byte[] data = null;
		try {
			data = loadResourceBytes(filename);
		} catch (IOException e) {
		}
		return data == null ? filename.getClass().getResourceAsStream(filename) : new ByteArrayInputStream(data);
	}
	
	/**
	 * Runs destroyApp(true) before notifyDestroyed so controller shutdown and account cleanup
	 * happen first; does nothing if no instance exists.
	 */
	public static void exit() {
		 try {
        	   if(instance != null) {
	        	   instance.destroyApp(true); 
	        	   instance.notifyDestroyed();
        	   }
				} catch (MIDletStateChangeException e) {}
	}
	
	public Quabedor() {
		instance = this;
	}
	
	public static MIDlet getInstance() {
		return instance;
	}
	
	public static boolean isSoundReloadNeeded() {
		return needsSoundReload;
	}
	public static boolean isPlatformRequestSupported() {
		return platformRequestSupported;
	}
	public static String getVendor() {
		return vendor;
	}
	public static String getModel() {
		return model;
	}
	public static String getDeviceModel()
	{
		return instance.getAppProperty("Device-Model");
	}
	public static String getPartnerId()
	{
		return instance.getAppProperty("Quabedor-PartnerID");
	}
	public static String getCampaignId()
	{
		return instance.getAppProperty("Quabedor-CampaignID");
	}
	public static String getMidletVersion()
	{
		return instance.getAppProperty("MIDlet-Version");
	}
	public static String getDeviceProperties()
	{
		return instance.getAppProperty("Device-Properties");
	}
	public static String getDeviceBrand()
	{
		return instance.getAppProperty("Device-Brand");
	}
	public static String getLangUrl()
	{
		return instance.getAppProperty("Quabedor-Lang-URL");
	}
	public static int getLeftKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-LEFT"), 2);
	}
	public static int getUpKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-UP"), 1);
	}
	public static int getRightKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-RIGHT"), 5);
	}
	public static int getDownKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-DOWN"), 6);
	}
	public static int getRightSoftKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-RSK"), -7);
	}
	public static int getOkKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-OK"), 8);
	}
	public static int getLeftSoftKey()
	{
		return TextUtil.parseInt(instance.getAppProperty("Quabedor-LSK"), -6);
	}
	/**
	 * True when the attribute is absent or empty, false for any other value, including one reading
	 * as true.
	 */
	public static boolean isAutoUpgradeEnabled()
	{
		String str = instance.getAppProperty("AutoUpgrade-Enabled");
		if(str == null || str.equals(""))
			return true;
		return false;
	}
	/**
	 * Counts online contacts, only when the list is loaded and has a group, before the controller
	 * exits.
	 */
	public static void close() {
		if(AppController.isContactListLoaded())
		{
			ContactGroup group = AppController.getContactGroup();
			if(group != null)
				group.countOnlineItems();
		}
		if(instance.controller!=null)
			instance.controller.exitApp();
	}
	// names the other classes use for the members above
	public static void exitApp() {
		exit();
	}
	public static void quit() {
		exit();
	}
	public static void closeApp() {
		close();
	}
	public static String getVersion() {
		return getMidletVersion();
	}
	public static InputStream getResourceAsStream(String filename) {
		return openResource(filename);
	}
	public static String getPlatformProperties() {
		return getDeviceProperties();
	}
	public static boolean canOpenUrls() {
		return isPlatformRequestSupported();
	}
	public static boolean isUpdateCheckEnabled() {
		return isAutoUpgradeEnabled();
	}
	// Purchase gate: this build is not the full version, and nothing turns it on.
	public static boolean isFullVersion() {
		return false;
	}
	// An event for the app arrived: ask to be brought to the foreground.
	public static void notifyEvent() {
		if (instance != null)
			instance.resumeRequest();
	}
	/**
	 * Only suspends; startPoint lifts the suspension if the controller is still busy.
	 */
	protected void pauseApp() {
		if(controller != null)
			controller.setSuspended(true);
	}
	public void startPoint() {
		// Setup runs once; later calls go straight to the resume-or-start step.
		if(!started) {
			controller = new AppController2(this);
			
			Hashtable properties = controller.getDataTable();
			vendor = (String)properties.get("vendor");
			model = (String)properties.get("model");
			controller.setSoftKeys(properties);
			
			// A comma-separated list; only the two names below are recognised, other entries are
			// ignored.
			String prop = properties.get("Properties").toString();
			if (prop.compareTo("") != 0) {
				String [] s_prop = TextUtil.split(prop,',');
				for (int i=0;i< s_prop.length;i++) {
					if (s_prop[i].equals("platformRequestNotSupported"))
						platformRequestSupported = false;
					else if (s_prop[i].equals("needsSoundReload"))
						needsSoundReload = true;
				}
			}
			
			started = true;
		}

		if(controller != null){
			if(controller.isBusy())
			{
				// still busy: only resume the controller
				controller.setSuspended(false);
			}
			else
			{
				controller.showScreen((short) 0, false); 
				controller.startSession();
			}
		}
	}
	
	
	
	// Returns the bytes of a packed resource, or null if it is not packed.
	// On a miss the whole chunk set is read; each cached chunk is handed out once.
	public static byte[] loadResourceBytes(String resource) throws IOException {
		// Locks the shared chunk array so cache checks, clearing and reloading from different
		// threads do not interleave.
		synchronized (resourceChunks) {
			// A match counts only with a zero char before the name and one two places after its
			// end. Example: a 5-char name found at 10 moves index to 15, reads the header position
			// at 15 and the 1-based chunk number at 16, and needs a zero at 17.
			for(int index = 0, length = resource.length(); (index = ((String)"").indexOf(resource, index + 1)) != -1;) {
				if(length != 0) {
					if(((String)"").charAt(index - 1) != 0) continue;
					if(((String)"").charAt((index += length) + 2) != 0) continue;
					
					byte[][] chunks = resourceChunks;
					char stopChunk = (char)((String)"").charAt(index);
					int desiredChunk = ((String)"").charAt(index + 1) - 1;
					
					if(currentChunk == stopChunk && chunks[desiredChunk] != null) {
						byte[] chunk = chunks[desiredChunk];
						chunks[desiredChunk] = null;
						return chunk;
					}
					
					// A miss drops every cached chunk before the set holding the resource is read.
					for(int i = 0; i < MAX_CHUNKS_COUNT; ++i) chunks[i] = null;
					
					int position = stopChunk + 1;
					int loadedChunks = 0;
					currentChunk = stopChunk;
					Class stringClass = "".getClass();
					// The header char gives the total chunk count; entries follow, each a
					// zero-terminated file name, a char with that file's chunk count, then one
					// size char per chunk, so a chunk holds at most 65535 bytes.
					char chunkCount = ((String)"").charAt(stopChunk);
					do {
						int chunkNameEnd = ((String)"").indexOf(0, position);
						String chunkName = ((String)"").substring(position, chunkNameEnd);
						
						DataInputStream dataInputStream = new DataInputStream(stringClass.getResourceAsStream(chunkName));
						int chunksInFile = ((String)"").charAt(chunkNameEnd + 1) + loadedChunks;
						
						for(position = chunkNameEnd + 2; loadedChunks < chunksInFile; ++position) {
							char chunkSize = (char)((String)"").charAt(position);
							
							byte[] chunk = new byte[chunkSize];
							// Throws EOFException if the file is shorter than the listed sizes.
							dataInputStream.readFully(chunk);
							
							chunks[loadedChunks++] = chunk;
						}
						
						dataInputStream.close();
					} while(loadedChunks != chunkCount);
					
					byte[] chunk = chunks[desiredChunk];
					chunks[desiredChunk] = null;
					return chunk;
				}
				// An empty name ends the search and yields null.
				break;
			}
		}
		
		return null;
	}

	/**
	 * The handler is created only on the first start, so a restart after pauseApp keeps it.
	 */
	public void startApp() {
		if(uiHandler == null)
			uiHandler = new HandlerUI(this);
	}
}

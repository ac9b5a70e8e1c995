package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Worker thread for testing connection to the server
 */
public class SocketConnectThread implements Runnable, ActionListener2, ConnectionCallback
{

	private ColorPalette manager;
	private StreamConnection connection;
	private int state;
	private int retries;
	
	ConnectionCallback callback;
	
	public void notifyCallback(boolean value)
	{
		ColorPalette.setCallback(callback);
	}
	
	public void close2() throws IOException
	{
		if (connection != null)
			((Connection) connection).close();
	}

	public InputStream openInput() throws IOException
	{
		return ((InputConnection) connection).openInputStream();
	}
	
	public OutputStream openOutput() throws IOException
	{
		return ((OutputConnection) connection).openOutputStream();
	}
	
	public void onRosterUpdated(RosterItem[] items)
	{
	}
	
	public void onError(int reason)
	{
	}
	
	public void onStatusChanged(int newStatus)
	{
	}

	public void onQuabedorEvent(int event)
	{
		Quabedor.notifyEvent();
	}
	
	private SocketConnectThread(ColorPalette manager) 
	{
		this.manager = manager;
	}

	public SocketConnectThread(String host)
	{
	}
	
	public SocketConnectThread(String imei, int ipAddr, String port) throws IOException
	{
		this(imei);
		AppController2.Handler1("".getBytes());

		StringBuffer builder = new StringBuffer("socket://");
		builder.append(imei);
		builder.append(":");
		builder.append(ipAddr);
		builder.append(port);

		// The result of Connector.open is cast to StreamConnection; any other connection type
		// throws ClassCastException.
		connection = (StreamConnection) Connector.open(HandlerUI.QueryTheUrl(builder.toString()));
	}
	
	public void retryConnect()
	{
		manager.reset();
		ColorPalette.setStatus(1);
		ColorPalette.setCallback(callback);
		
		// With a nonzero state, retries of 0 shows state with code 1; state 0 shows state 1 with
		// code 0.
		if (state != 0)
		{
			if (retries == 0)
			{
				ColorPalette.getDisplay().updateState(state, 1);
				return;
			}
		}
		else
			ColorPalette.getDisplay().updateState(1, 0);
	}
	
	public void abort()
	{	
		if (state != 0)
		{
			if (retries == 0)
			{
				ColorPalette.setCallback(callback);
				ColorPalette.getDisplay().updateState(state, 2);
				return;
			}
		}
		else
			connect();
	}

	/**
	 * Does nothing while the display is hidden; a zero state connects, otherwise the first timeout
	 * sets retries to 2 so it runs once.
	 */
	public void onTimeout(int command)
	{
		if (!ColorPalette.getDisplay().isVisible())
			return;
		
		if (state == 0)
			connect();
		else if (retries == 0)
		{
			retries = 2;
			ColorPalette.setCallback(callback);
			ColorPalette.getDisplay().updateState(state, retries);
			manager.reset();
		}
	}
	
	private void connect()
	{
		manager.reset();
		// State becomes 2 before the check below, so the transport and worker branch always runs.
		state = 2;
		ColorPalette.setConnecting(false);
		ColorPalette.setOnline(false);
		ColorPalette.setCallback(callback);
		ColorPalette.getDisplay().updateState(2, 0);
		
		try
		{
			callback = ColorPalette.getCallback();
				
			if (state != 1)
			{
				ColorPalette.setTransport(manager, 2);
				ColorPalette.setWorker(this);
		
				ColorPalette.getDisplay().showMessage(1, null, null, AppController.getString((short)403), this);
				ColorPalette.setActive(manager);
			}
		}
		catch (OutOfMemoryError e)
		{
			AppController2.reportError();
		}
	}
	
	/**
	 * Test the connection
	 */
	public void run() 
	{
		ColorPalette.busy = true;
		state = 0;
		
		ContactInfo profile = AppController.getCurrentAccount();
		
		if (profile != null)
		{
			// Priority 1 and 4 use transport 1 and 2 uses transport 2; any other value throws.
			switch (profile.priority)
			{
				case 1:
					ColorPalette.setTransport(manager, 1);
					break;
				case 2:
					ColorPalette.setTransport(manager, 2);
					break;
				case 4:
					ColorPalette.setTransport(manager, 1);
					break;
				default:
					throw new RuntimeException("TestConnectionThread: connection type unknown! " + profile.priority);
			}
		}
		
		try
		{		
			callback = ColorPalette.getCallback();
			
			ColorPalette.setWorker(this);
			ColorPalette.setActive(manager);
			return;
		}
		catch (SecurityException e)
		{
			// SecurityException, for example a denied connection permission, shows message 33
			// instead of failing.
			ColorPalette.getDisplay().showMessage(33, 
					null, null, AppController.getString((short)383), ColorPalette.getDisplay());
			return;
		}
		catch (OutOfMemoryError e)
		{
			AppController2.reportError();
		}
	}

}

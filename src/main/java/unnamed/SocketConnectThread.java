package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Worker thread for testing connection to the server
 */
public class SocketConnectThread implements Runnable, DialogListener, ConnectionCallback
{

	private SessionManager manager;
	private StreamConnection connection;
	private int state;
	private int retries;
	
	ConnectionCallback callback;
	private boolean fellBack;
	
	public void onConnectionChanged(boolean value)
	{
		SessionManager.setConnectionListener(callback);
	}
	
	public void close() throws IOException
	{
		if (connection != null)
			connection.close();
	}

	public InputStream openInput() throws IOException
	{
		return connection.openInputStream();
	}
	
	public OutputStream openOutput() throws IOException
	{
		return connection.openOutputStream();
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
	
	private SocketConnectThread(SessionManager manager) 
	{
		this.manager = manager;
	}

	public SocketConnectThread(String host)
	{
	}

	/** The connection test for session; the second argument is only a constructor marker. */
	SocketConnectThread(SessionManager session, Object marker)
	{
		this(session);
	}

	/** The session is up: the application callback gets the listener back and the news. */
	public void onSyncStarted()
	{
		SessionManager.busy = false;
		SessionManager.setConnectionListener(callback);
		if (callback != null)
			callback.onSyncStarted();
	}

	/**
	 * The attempt ended without a session (once logged in, onSyncStarted has already given the
	 * listener back): the application callback learns that the connection failed.
	 */
	public void onSyncFinished()
	{
		// Automatic: the first transport failed before a session, so the other one is tried once.
		if (AppController.getSettings().transport == 4 && !fellBack && !SessionManager.isLoggedIn())
		{
			fellBack = true;
			SessionManager.setTransportOf(manager, 3 - SessionManager.getTransportOf(manager));
			SessionManager.connectSession(manager);
			return;
		}
		SessionManager.busy = false;
		SessionManager.setConnectionListener(callback);
		// "The TCP (9) / HTTP (10) connection failed. What do you want to do?"
		if (callback != null)
			SessionManager.getChatController().showDialog(SessionManager.getTransportOf(manager) == 1 ? 9 : 10, null, null, this);
	}

	// dialog results of the "connecting" message shown with this as listener
	public void onValueChanged(int value)
	{
		retryConnect();
	}

	public void onCountChanged(int value)
	{
		abort();
	}

	public void onIndexChanged(int value)
	{
		onTimeout(value);
	}
	
	public SocketConnectThread(String host, int port, String suffix) throws IOException
	{
		this(host);
		AppController2.Handler1("".getBytes());

		StringBuffer builder = new StringBuffer("socket://");
		builder.append(host);
		builder.append(":");
		builder.append(port);
		builder.append(suffix);

		// The result of Connector.open is cast to StreamConnection; any other connection type
		// throws ClassCastException.
		connection = (StreamConnection) Connector.open(HandlerUI.QueryTheUrl(builder.toString()));
	}
	
	public void retryConnect()
	{
		manager.shutdown();
		SessionManager.setIdCounter(1);
		SessionManager.setConnectionListener(callback);
		
		// With a nonzero state, retries of 0 shows state with code 1; state 0 shows state 1 with
		// code 0.
		if (state != 0)
		{
			if (retries == 0)
			{
				SessionManager.getChatController().updateState(state, 1);
				return;
			}
		}
		else
			SessionManager.getChatController().updateState(1, 0);
	}
	
	public void abort()
	{	
		if (state != 0)
		{
			if (retries == 0)
			{
				SessionManager.setConnectionListener(callback);
				SessionManager.getChatController().updateState(state, 2);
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
		if (!SessionManager.getChatController().isVisible())
			return;
		
		if (state == 0)
			connect();
		else if (retries == 0)
		{
			retries = 2;
			SessionManager.setConnectionListener(callback);
			SessionManager.getChatController().updateState(state, retries);
			manager.shutdown();
		}
	}
	
	private void connect()
	{
		manager.shutdown();
		// State becomes 2 before the check below, so the transport and worker branch always runs.
		state = 2;
		SessionManager.setConnecting(false);
		SessionManager.setPaused(false);
		SessionManager.setConnectionListener(callback);
		SessionManager.getChatController().updateState(2, 0);
		
		try
		{
			callback = SessionManager.getConnectionListener();
				
			if (state != 1)
			{
				SessionManager.setTransportOf(manager, 2);
				SessionManager.setConnectionListener(this);
		
				SessionManager.getChatController().showMessage(1, null, null, AppController.getString((short)403), this);
				SessionManager.connectSession(manager);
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
		SessionManager.busy = true;
		state = 0;
		
		AppSettings profile = AppController.getSettings();
		
		if (profile != null)
		{
			// Priority 1 and 4 use transport 1 and 2 uses transport 2; any other value throws.
			switch (profile.transport)
			{
				case 1:
					SessionManager.setTransportOf(manager, 1);
					break;
				case 2:
					SessionManager.setTransportOf(manager, 2);
					break;
				case 4:
					SessionManager.setTransportOf(manager, 1);
					break;
				case 0: // ask: the start-up choice of socket, HTTP or offline (it connects itself)
					SessionManager.busy = false;
					SessionManager.getChatController().showDialog(8, null, null, this);
					return;
				default:
					throw new RuntimeException("TestConnectionThread: connection type unknown! " + profile.transport);
			}
		}
		
		try
		{		
			callback = SessionManager.getConnectionListener();
			
			SessionManager.setConnectionListener(this);
			SessionManager.connectSession(manager);
			return;
		}
		catch (SecurityException e)
		{
			// SecurityException, for example a denied connection permission, shows message 33
			// instead of failing.
			SessionManager.getChatController().showMessage(33, 
					null, null, AppController.getString((short)383), SessionManager.getChatController());
			return;
		}
		catch (OutOfMemoryError e)
		{
			AppController2.reportError();
		}
	}

}

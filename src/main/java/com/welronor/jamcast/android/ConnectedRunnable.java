/*
 * Lets subclasses receive a Server. setServer must be called before run, which passes the server
 * to runConnected; otherwise runConnected gets null.
 */
package com.welronor.jamcast.android;

public abstract class ConnectedRunnable implements Runnable
{
	private Server server;
	
	public void setServer(Server server)
	{
		this.server = server;
	}

	public void run()
	{
		this.runConnected(server);	
	}
	
	protected abstract void runConnected(Server server);
	protected abstract void onError(String error);
	
}

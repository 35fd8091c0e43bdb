/*
 * Handles one client connection: SocketServer passes itself in through setServer, then calls
 * listenToClient for each accepted socket.
 */
package com.gd.magic.socket;

import java.net.Socket;

public abstract class SocketDealer
{
  SocketServer server;
  public SocketServer getServer()
  {
    return server;
  }
  
  public abstract void listenToClient( Socket clientSocket );
  
  public void setServer( SocketServer server )
  {
    this.server = server;
  }
}

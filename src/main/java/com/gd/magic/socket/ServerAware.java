package com.gd.magic.socket;

/**
 * A handler that SocketNioServer hands itself to right after creating it, before binding.
 */
public interface ServerAware
{
  void setServer( SocketNioServer server );
}

/*
 * MINA handler that sends each received buffer straight back to the client. New sessions get a
 * 10-second both-idle time, so sessionIdle logs a counter every idle period, and they ask
 * SslFilter for notification messages. Opening and closing are only logged.
 */
package com.gd.magic.socket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IoHandler} implementation for echo server. This handler simply writes
 * received messages to client again.
 * 
 */
public class EchoProtocolHandler extends IoHandlerAdapter
{
  private final static Logger LOGGER = LoggerFactory.getLogger(EchoProtocolHandler.class);

  @Override
  public void sessionCreated(IoSession session)
  {
    session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
    session.setAttribute(SslFilter.USE_NOTIFICATION);
  }

  @Override
  public void sessionClosed(IoSession session) throws Exception
  {
    LOGGER.info("CLOSED");
  }

  @Override
  public void sessionOpened(IoSession session) throws Exception
  {
    LOGGER.info("OPENED");
  }

  @Override
  public void sessionIdle(IoSession session, IdleStatus status)
  {
    LOGGER.info("*** IDLE #" + session.getIdleCount(IdleStatus.BOTH_IDLE) + " ***");
  }

  @Override
  public void exceptionCaught(IoSession session, Throwable cause)
  {
    // Any error closes the session at once, dropping writes that are still queued.
    session.close(true);
  }

  @Override
  public void messageReceived(IoSession session, Object message) throws Exception
  {
    
    LOGGER.info("Received : " + message);
    // duplicate shares the bytes but keeps its own position and limit, so the echo write leaves
    // the received buffer untouched.
    session.write(((IoBuffer) message).duplicate());
  }
}

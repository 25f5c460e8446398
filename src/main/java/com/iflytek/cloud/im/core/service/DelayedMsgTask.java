/*
 * Sleeps for the given delay on a thread of its own, then passes the message to the timeout
 * listener. An interrupt that arrives during the sleep ends the thread without calling the
 * listener.
 */
package com.iflytek.cloud.im.core.service;

import com.iflytek.cloud.im.entity.msg.MessageContent;

public class DelayedMsgTask
{
   private Thread thread;

   public DelayedMsgTask(final long delay, final MessageContent msg, final MsgTimeoutManager.TimeoutListener listener)
   {
      thread= new Thread(new Runnable()
      {
         
         @Override
         public void run()
         {
            try
            {
               Thread.sleep(delay);
               listener.onTimeout(msg);
            }
            catch (InterruptedException e)
            {
            }
         }
      });
   }
   
   public void start()
   {
      thread.start();
   }
   
   public void cancel()
   {
      thread.interrupt();
      // The thread reference is dropped here, so neither start nor cancel may be called again on
      // this task.
      thread=null;
   }
   
}

package com.cydanex.asio;

/**
 * A one-shot timer on an IOService; it may be armed again, also from its own handler.
 */
public class Timer implements Comparable<Timer> {

    private final IOService service;
    /**
     * Absolute expiry time, epoch ms; read by the service under its lock.
     */
    long expire;
    private IHandleTimeout handler;

    public Timer(IOService service){
        this.service = service;
    }

    /**
     * @param time absolute epoch ms
     */
    public void set_expire_time(long time){
        // The lock on the service keeps the remove and re-add atomic with run() taking due timers.
        synchronized(service){
            boolean waiting = service.removeTimer(this);
            // The queue orders by expire, so the timer is out of it while the time changes.
            expire = time;
            // false because a moved timer is already counted; a timer not waiting only keeps the
            // time for its next wait.
            if(waiting) service.addTimer(this, false);
        }
    }

    /**
     * Calls the handler once the expiry time has come, with an OK error, or with a cancelled one
     * after cancel(). A waiting timer keeps the service running.
     */
    public void wait(IHandleTimeout handler){
        synchronized(service){
            // Arming again ends the earlier wait, whose handler gets a cancelled error first.
            cancel();
            this.handler = handler;
            service.addTimer(this, true);
        }
    }

    /**
     * Does nothing when the timer is not waiting.
     */
    public void cancel(){
        synchronized(service){
            // removeTimer is true only while waiting, so each wait finishes once.
            if(service.removeTimer(this)) finish(IOError.cancelled);
        }
    }

    /**
     * Called by the service, under its lock, when the expiry time has come.
     */
    void expired(){
        // run() has already taken the timer off the queue.
        finish(IOError.ok);
    }

    private void finish(final IOError error){
        final IHandleTimeout h = handler;
        handler = null;
        service.complete(new Runnable(){
            @Override
            public void run(){
                h.handle_timeout(error);
            }
        });
    }

    @Override
    public int compareTo(Timer other){
        // Compared, not subtracted, so times far apart cannot overflow int.
        return expire<other.expire ? -1 : (expire>other.expire ? 1 : 0);
    }
}

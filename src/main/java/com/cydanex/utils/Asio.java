package com.cydanex.utils;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;
import com.cydanex.autolog.Logger;

/**
 * Helpers for the IOService.
 */
public final class Asio {

    private Asio(){}

    /**
     * @return the timer, waiting to call the handler after the duration
     */
    public static Timer waitFromNowOnce(IOService service, Duration duration, IHandleTimeout handler){
        Timer timer = new Timer(service);
        // The expiry is an absolute UTC time in ms.
        timer.set_expire_time(TimeUtils.getUTCTime() + duration.inMillis());
        timer.wait(handler);
        return timer;
    }

    /**
     * Keeps the service's run() going until the timer is cancelled; callable from any thread.
     */
    public static Timer keepRunning(IOService service){
        Timer timer = new Timer(service);
        // Never fires; the pending wait is what keeps run() from returning.
        timer.set_expire_time(Long.MAX_VALUE);
        timer.wait(new IHandleTimeout(){
            @Override
            public void handle_timeout(IOError error){
                // only cancelled
            }
        });
        return timer;
    }

    /**
     * Cancels the timer on the service thread; callable from any thread.
     */
    public static void cancelTimer(IOService service, final Timer timer){
        // The cancel is posted to the service thread, so the timer is only touched there.
        service.add_custom_callback(new IHandleCustomCallback(){
            @Override
            public void handle_custom_callback(){
                timer.cancel();
            }
        });
    }

    /**
     * Runs the service on this thread until its work ends; a handler's exception is logged and
     * the service goes on.
     */
    public static void runIOService(IOService service, Logger logger){
        // run() is entered again after a handler's RuntimeException; only a normal return ends the
        // loop, and Errors still propagate.
        while(true){
            try{
                service.run();
                return;
            } catch(RuntimeException ex){
                logger.error("Handler failed", ex);
            }
        }
    }
}

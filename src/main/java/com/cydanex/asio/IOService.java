package com.cydanex.asio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single-threaded event loop: handlers of custom callbacks, timers, connects, accepts, reads
 * and writes run on the thread inside {@link #run()}, in the order they became ready, never
 * inside the call that started their operation.
 */
public class IOService {

    private final Selector selector;
    /**
     * Handlers and operation starts waiting to run; guarded by this.
     */
    private final LinkedList<Runnable> ready = new LinkedList<Runnable>();
    /**
     * Waiting timers, earliest first; guarded by this.
     */
    private final PriorityQueue<Timer> timers = new PriorityQueue<Timer>();
    /**
     * Started operations whose handler is not yet queued, waiting timers included; guarded by this.
     */
    private int pending = 0;
    /**
     * Atomic so the counts can be read from any thread while run() adds to them.
     */
    private final AtomicLong readCount = new AtomicLong();
    private final AtomicLong writeCount = new AtomicLong();

    public IOService(){
        try{
            selector = Selector.open();
        } catch(IOException ex){
            throw new IllegalStateException("No selector", ex);
        }
    }

    /**
     * Runs the handler on the service thread; safe from any thread.
     */
    public void add_custom_callback(final IHandleCustomCallback handler){
        post(new Runnable(){
            @Override
            public void run(){
                handler.handle_custom_callback();
            }
        });
    }

    public long get_read_count(){
        return readCount.get();
    }

    public long get_write_count(){
        return writeCount.get();
    }

    /**
     * Runs the work until none is left. A handler's exception leaves run() and the work stays
     * queued for the next call.
     */
    public void run(){
        while(true){
            Runnable next;
            long wait;
            synchronized(this){
                long now = System.currentTimeMillis();
                // Due timers are queued before the next task is taken, so a busy queue does not
                // hold them back.
                while(!timers.isEmpty() && timers.peek().expire<=now){
                    timers.poll().expired();
                }
                next = ready.poll();
                // Returns only with nothing queued and nothing pending; a read waiting for data
                // keeps run() in select.
                if(next==null && pending==0) return;
                // 0 would mean no timeout, so the wait is at least 1 ms; example: a timer due in 5
                // ms gives wait 5.
                wait = timers.isEmpty() ? 0 : Math.max(1, timers.peek().expire - now);
            }
            if(next!=null){
                next.run();
                // A select that does not block after each task lets socket events in between
                // queued tasks.
                poll(-1);
            } else {
                poll(wait);
            }
        }
    }

    /**
     * Waits up to wait ms (0 for ever, -1 not at all) for the sockets, then handles the ready ones.
     */
    private void poll(long wait){
        try{
            if(wait<0) selector.selectNow();
            else selector.select(wait);
        } catch(IOException ex){
            throw new IllegalStateException("Select failed", ex);
        }
        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
        while(it.hasNext()){
            SelectionKey key = it.next();
            // Removed by hand, because the selector never clears its selected-key set itself;
            // every attachment is an Acceptor or TCPSocket.
            it.remove();
            ((Selectable) key.attachment()).ready(key);
        }
    }

    /**
     * A channel registered with this service.
     */
    interface Selectable {
        void ready(SelectionKey key);
    }

    Selector selector(){
        return selector;
    }

    void post(Runnable r){
        synchronized(this){
            ready.add(r);
        }
        // Woken outside the lock so a run() blocked in select picks up the new task.
        selector.wakeup();
    }

    /**
     * An operation started; its handler will come through complete.
     */
    synchronized void begin(){
        pending++;
    }

    void complete(Runnable handler){
        synchronized(this){
            // Balances a begin, or an addTimer that started a wait.
            pending--;
            ready.add(handler);
        }
        selector.wakeup();
    }

    /**
     * @param waiting true when the timer starts waiting, false when it only moves
     */
    synchronized void addTimer(Timer timer, boolean waiting){
        timers.add(timer);
        // A moved timer was already counted; counting it again would keep run() from ever
        // returning.
        if(waiting) pending++;
        selector.wakeup();
    }

    synchronized boolean removeTimer(Timer timer){
        // True only while the timer is queued, that is, still waiting.
        return timers.remove(timer);
    }

    void countRead(long n){
        readCount.addAndGet(n);
    }

    void countWrite(long n){
        writeCount.addAndGet(n);
    }
}

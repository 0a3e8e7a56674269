package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 엔터티 미리 읽기를 뒤에서 하는 스레드 하나. (PDE 시작을 막지 않도록) 처음 등록될 때 시작해 할 일을 기다린다.
 * RM 에 닿지 못하면 (데몬이 막 시작해 RM 을 아직 모를 때) 잠시 뒤 다시 해 본다.
 */
public class PreloadThread extends Thread {
    private static Logger logger = Logger.getLogger(PreloadThread.class);

    private static final LinkedList jobs = new LinkedList();

    private static PreloadThread running;

    /** RM 에 닿지 못할 때 다시 해 보는 간격(ms)과 횟수 */
    private static final long RETRY_INTERVAL = 1000;
    private static final int RETRY_COUNT = 60;

    private PreloadThread() {
        super("PreloadThread");
        setDaemon(true);
    }

    /**
     * getter 의 엔터티를 size 개까지 미리 읽게 한다. size 0 이면 하지 않는다.
     */
    public static synchronized void registerPreload(EntityGetter getter, int size) {
        if (size <= 0) {
            return;
        }
        jobs.addLast(new Object[] { getter, new Integer(size) });
        if (running == null) {
            running = new PreloadThread();
            running.start();
        }
        PreloadThread.class.notifyAll();
    }

    private static synchronized Object[] nextJob() throws InterruptedException {
        while (jobs.isEmpty()) {
            PreloadThread.class.wait();
        }
        return (Object[]) jobs.removeFirst();
    }

    public void run() {
        while (true) {
            Object[] job;
            try {
                job = nextJob();
            } catch (InterruptedException ie) {
                return;
            }
            EntityGetter getter = (EntityGetter) job[0];
            for (int retry = 0; retry < RETRY_COUNT; retry++) {
                try {
                    getter.preload(((Integer) job[1]).intValue());
                    break;
                } catch (CommunicationException ce) {
                    logger.debug("preload of " + getter.getEntityName() + " waits for the RM: " + ce);
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        return;
                    }
                } catch (Exception e) {
                    logger.warn("preload of " + getter.getEntityName() + " failed: " + e);
                    break;
                }
            }
        }
    }
}

/*
 * A TimerTask that, each time its timer fires, logs and calls the engine's garbageNonceCleaner.
 */
package com.lordara.eam.authengine;

import java.util.TimerTask;

class AuthEngineClosure extends TimerTask {
    
    private final AuthEngine engine;
    
    AuthEngineClosure(AuthEngine engine) {
        this.engine = engine;
    }
    
    public void run() {
        AuthEngine.logger.debug("performing garbageNonceCleaner task");
        engine.garbageNonceCleaner();
    }

}

/*
 * A service that prints its configuration map to standard output on construction and does nothing
 * on start or stop.
 */
package com.evdedex.server;

import com.evdedex.core.KingleService;

import java.util.Map;

public class TaskServer extends KingleService {

    public TaskServer(Map<String, String> map) {
        System.out.println(map);
    }

    @Override
    protected void startService() {

    }

    @Override
    protected void stopService() {

    }
}

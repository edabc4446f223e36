/*
 * A service whose constructor ignores its configuration map and whose start and stop hooks do
 * nothing.
 */
package com.evdedex.server;

import com.evdedex.core.KingleService;

import java.util.Map;

public class SimpleTaskServer extends KingleService {



    public SimpleTaskServer(Map<String, String> map) {

    }

    @Override
    protected void startService() {

    }

    @Override
    protected void stopService() {

    }
}

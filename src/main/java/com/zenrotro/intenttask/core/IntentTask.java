/*
 * Application object holding process-wide state: the CommandDatabase helper and the last command,
 * last processor and foreground package and app name set by other components. The database is
 * static and built once, on the first onCreate in the process, from the application context. The
 * string fields live only in memory and stay null until set.
 */
package com.zenrotro.intenttask.core;

import android.app.Application;
import android.content.Context;
import android.os.Process;

public class IntentTask extends Application {

    private String lastCommand;
    private String lastProcessor;
    private String foregroundPackage;
    private String foregroundAppName;
    private static CommandDatabase database;

    /**
     * Casts the given context to this class, so callers must pass the application context; if the
     * cast fails, the process is killed and null is returned.
     */
    public static IntentTask getInstance(Context context)
    {
	    try
	    {
            return (IntentTask)context;
        }
        catch (Exception e){
	        Process.killProcess(Process.myPid());
	        return null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (database == null)
            database = new CommandDatabase(getApplicationContext());
    }

    public CommandDatabase getDatabase()
    {
        return database;
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public String getLastProcessor() {
        return lastProcessor;
    }

    public void setLastCommand(String lastCommand) {
        this.lastCommand = lastCommand;
    }

    public void setLastProcessor(String lastProcessor) {
        this.lastProcessor = lastProcessor;
    }

    public String getForegroundPackage() {
        return foregroundPackage;
    }

    public String getForegroundAppName() {
        return foregroundAppName;
    }

    public void setForegroundPackage(String foregroundPackage) {
        this.foregroundPackage = foregroundPackage;
    }

    public void setForegroundAppName(String foregroundAppName) {
        this.foregroundAppName = foregroundAppName;
    }
}

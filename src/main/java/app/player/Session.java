package app.player;

import java.util.concurrent.ScheduledExecutorService;

/**
 * One request to the server. The caller that sends it fills handler, the TaskRunner whose target
 * is the ResultCallback, and scheduler, which times the request out.
 */
public class Session {

    /**
     * Session never creates or shuts down this scheduler itself.
     */
    public TaskRunner handler;
    public ScheduledExecutorService scheduler;
}

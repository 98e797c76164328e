package cn.welnonex.dns.client.self.util.threadhelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide runner for background work. Tasks run one at a time, in the order given, off the
 * main thread.
 */
public final class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskRunner getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}

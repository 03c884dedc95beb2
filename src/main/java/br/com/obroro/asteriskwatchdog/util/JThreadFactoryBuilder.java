package br.com.obroro.asteriskwatchdog.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the ThreadFactory of a scheduler: its threads are named from the prefix and are ordinary
 * (non-daemon) threads, which keep the program running after main returns.
 */
public class JThreadFactoryBuilder
{
    private String namePrefix = null;

    public JThreadFactoryBuilder setNamePrefix(String namePrefix)
    {
        this.namePrefix = namePrefix;
        return this;
    }

    public ThreadFactory build()
    {
        final String prefix = this.namePrefix;
        final AtomicInteger count = new AtomicInteger(0);

        return runnable -> new Thread(runnable, prefix + "-" + count.getAndIncrement());
    }
}

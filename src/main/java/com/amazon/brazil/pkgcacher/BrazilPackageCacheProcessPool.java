package com.amazon.brazil.pkgcacher;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A thread-safe pool of BrazilPackageCacheProcess instances.
 */

public class BrazilPackageCacheProcessPool {
    /**
     * Callback run against one pooled process; whatever it returns is handed back unchanged by
     * usingProcess.
     */
    public interface Procedure<T> { public T apply(BrazilPackageCacheProcess p); }

    /**
     * Allocates a process from the pool, invokes the procedure and returns the process
     * to the pool on procedure completion
     * @returns T : result of procedure invoked against BrazilPackageCacheProcess
     */
    public <T> T usingProcess(Procedure<T> procedure) {
        try {
            // Blocks while maxActive processes are already borrowed, since the pool is configured
            // to block with no wait limit.
            BrazilPackageCacheProcess process = (BrazilPackageCacheProcess) pool.borrowObject();
            try {
                return procedure.apply(process);
            } finally {
                // The process goes back to the pool even when the procedure throws, and the pool
                // destroys it there if a request on it failed; any failure while returning it is
                // swallowed so it cannot hide the procedure's own exception.
                if (pool != null) try { pool.returnObject(process); } catch(Exception ex2) {}
            }

        } catch (NoSuchElementException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalStateException ex) {
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            // Every checked or unchecked failure, including one thrown by the procedure itself,
            // leaves this method wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    private static class Result<T, Error> {
        private final T value;
        private final Error error;

        public T value() { return value; }
        public Error error() { return error; }
        public boolean failed() { return error != null; }

        public static <T, Error> Result<T, Error> ok(T value) {
            return new Result<T, Error>(value, null);
        }

        public static <T, Error> Result<T, Error> error(Error e) {
            return new Result<T, Error>(null, e);
        }

        public Result(T v, Error e) {
            this.value = v;
            this.error = e;
        }
    }
    /**
     * Executes the given command in the currently configured package cache command
     * and returns the output from stdout on success
     */
    public String exec(final String request) throws IOException {
       // The IOException is carried out of the callback as a value, because Procedure.apply cannot
       // throw a checked exception and usingProcess would otherwise wrap it.
       Result<String, IOException> result =
            usingProcess(new Procedure<Result<String, IOException>>() {
                             public Result<String, IOException> apply(BrazilPackageCacheProcess bpc) {
                                 try {
                                     return Result.ok(bpc.exec(request));
                                 } catch(IOException e) {
                                     return Result.error(e);
                                 }
                             }
                         });
        if(result.failed()) throw result.error();
        else return result.value();
    }

    private static final int DEFAULT_MAX_CONNS = 5;
    private final ObjectPool pool;

    public BrazilPackageCacheProcessPool() { this(DEFAULT_MAX_CONNS, null); }
    public BrazilPackageCacheProcessPool(String[] cmd) { this(DEFAULT_MAX_CONNS, cmd); }

    public BrazilPackageCacheProcessPool(int maxConns, final String[] cmd) {
        GenericObjectPool.Config config = new GenericObjectPool.Config();

        // Idle processes are never discarded, and at least one is kept ready once the pool is
        // running.
        config.maxIdle = -1; // unlimited
        config.minIdle = 1;  // never dip below this for idle conns
        config.maxWait = -1; // no limit
        config.maxActive = maxConns;
        config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        // A process whose request failed is not handed out again.
        config.testOnReturn = true;

        pool = new GenericObjectPool(
            new BasePoolableObjectFactory() {
                public Object makeObject() {
                    // A null cmd selects the process's no-argument constructor, so both public
                    // constructors share this factory.
                    return cmd == null ? new BrazilPackageCacheProcess() : new BrazilPackageCacheProcess(cmd);
                }
                public boolean validateObject(Object obj) {
                    return !((BrazilPackageCacheProcess) obj).hasEnded();
                }
                public void destroyObject(Object obj) {
                    ((BrazilPackageCacheProcess) obj).destroy();
                }
            },
            config);
    }

    /**
     * Ends the idle processes; those still in use end when they are returned.
     */
    public void close() {
        try { pool.close(); } catch (Exception ex) { throw new RuntimeException(ex); }
    }
}

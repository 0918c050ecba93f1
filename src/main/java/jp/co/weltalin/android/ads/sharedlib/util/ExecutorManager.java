/*
 * Keeps one fixed-size thread pool in a static field so background jobs from different callers
 * share the same workers. submit creates a four-thread pool on first use. Every method is static
 * synchronized on the class, so creating, replacing, shutting down and checking the pool never
 * interleave. shutdownPool stops running tasks through shutdownNow and clears the field, and the
 * next submit then builds a new pool.
 */
package jp.co.weltalin.android.ads.sharedlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * ThreadPoolを管理するためのクラス
 * バックグラウンド処理で使用するスレッドプールを管理し、異なる処理間での共有を可能にする
 */
public class ExecutorManager {
    /**
     * Null until a pool is created, and set back to null by shutdownPool, or by isPoolRunning when
     * it finds the pool shut down.
     */
    private static ExecutorService executor = null;

    /**
     * デフォルトのスレッド数でThreadPoolを生成する
     */
    public static synchronized void initDefaultPool() {
        initPool(-1);
    }

    /**
     * ThreadPoolを生成する
     * @param threads threadPoolに生成するスレッドの数
     *                負値を指定するとデフォルトのスレッド数を使用する
     */
    public static synchronized void initPool(int threads) {

        int poolSize;
        // Any negative count selects four threads; zero reaches newFixedThreadPool, which rejects
        // it with IllegalArgumentException.
        if (threads < 0) {
            poolSize = 4;
        } else {
            poolSize = threads;
        }

        executor = Executors.newFixedThreadPool(poolSize);
    }


    /**
     * Poolに処理をJobを投入する
     * ThreadPoolが生成済みの場合は、初期化しない
     *
     * @param command submitするRunnable
     * @return submitしたRunnableのFuture
     * @throws RejectedExecutionException
     */
    public static synchronized Future submit(Runnable command) throws RejectedExecutionException {
        // A null job is ignored and returns null rather than a Future, so callers must check the
        // result.
        if (command == null) {
            return null;
        }

        if (executor == null) {
            initDefaultPool();
        }

        try {
            return executor.submit(command);
        } catch (RejectedExecutionException ex) {
            throw ex;
        }

    }

    /**
     * Poolの状態をリセットする
     * 動作中のThreadPoolがある場合は強制終了する
     */
    public static synchronized void shutdownPool() {
        if (executor == null) {
            return;
        }

        if (executor.isTerminated()) {
            executor = null;
            return;
        }

        executor.shutdownNow();
        executor = null;
    }

    /**
     * ThreadPoolの動作状態を返す
     *
     * @return true:  ThreadPoolは生成済み、かつ、未だshutdownしていない
     *         false: ThreadPoolは未だ生成されていない。あるいは、既にshutdownされている
     */
    public static synchronized boolean isPoolRunning() {

        if (executor == null) {
            return false;
        }

        // A shut-down pool is dropped here as well, so a later submit creates a fresh one instead
        // of being rejected.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = null;
            return false;
        }

        return true;
    }

}

/*
 * Checks two cache rules. Entities saved together into a memory dao keyed on k stay reachable
 * under their own keys for later updates. A DelayedExecutor running a FlushTask calls flush on its
 * store once for each post, after the delay.
 */
package com.iflytek.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.SystemClock;

import com.iflytek.annotation.Column;
import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordCache;
import com.iflytek.task.DelayedExecutor;
import com.iflytek.task.FlushTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /** Memory only, one entity per value of k. */
    public static class Keyed extends BaseEntity {
        @Column(name = "k", isMemoryKey = true)
        String k;
        @Column(name = "v")
        int v;

        Keyed(String k) {
            this.k = k;
        }

        public Keyed() {
        }
    }

    public static class KeyedDao extends BaseDao<Keyed> {
    }

    @Test
    public void saveAllKeepsEachEntityUnderItsOwnKey() {
        RecordCache cache = new RecordCache(new CacheConfig.Builder()
                .addDao(KeyedDao.class, 0, 1).build());
        Keyed a = new Keyed("a");
        Keyed b = new Keyed("b");
        assertTrue(cache.saveAll(Arrays.asList(a, b)));

        ContentValues values = new ContentValues();
        values.put("v", 7);
        // Both where forms must match: a ? placeholder with an argument, and the value written
        // inline as "k = b". The asserts read a and b themselves, so the update changes the saved
        // instances.
        assertTrue(cache.update(Keyed.class, values, "k = ?", "a"));
        assertTrue(cache.update(Keyed.class, values, "k = b"));
        assertEquals(7, a.v);
        assertEquals(7, b.v);
    }

    @Test
    public void delayedFlushRunsAfterEveryPost() throws Exception {
        final AtomicInteger flushes = new AtomicInteger();
        DataStore store = new DataStore() {
            public <T extends BaseEntity> boolean saveAll(Collection<T> items) {
                return true;
            }

            public <T extends BaseEntity> int remove(Class<T> c, String... where) {
                return 0;
            }

            public <T extends BaseEntity> int update(Class<T> c, ContentValues v, String... where) {
                return 0;
            }

            public <T extends BaseEntity> int updateFrom(T entity, String... where) {
                return 0;
            }

            public <T extends BaseEntity> List<T> query(Class<T> c, CacheSpec spec) {
                return null;
            }

            public boolean flush() {
                flushes.incrementAndGet();
                return true;
            }
        };
        // The stub store does nothing but count flush calls, which is all the assertions below
        // look at.
        DelayedExecutor executor = new DelayedExecutor(1000, new FlushTask(null, store));
        for (int round = 1; round <= 2; round++) {
            FutureTask<Void> op = new FutureTask<>(() -> null);
            executor.post(op);
            // get waits until the executor has run the posted task, so the sleep below starts
            // after the post has been handled.
            op.get();
            SystemClock.sleep(1500);
            // Polls up to 100 times at 20 ms each, at most two seconds more, until the flush count
            // reaches this round. Round 2 shows that a post after a finished flush schedules
            // another one.
            for (int i = 0; i < 100 && flushes.get() < round; i++) {
                Thread.sleep(20);
            }
            assertEquals(round, flushes.get());
        }
    }
}

/*
 * Declares a cached entity with its DAO and database, then saves two rows and reads them back.
 * Score maps its fields to columns of the score table, and ScoreDao wraps BaseDao's save and
 * query. GameDatabase registers ScoreDao in its CacheConfig so that getDao can hand out an
 * instance. The DAO calls run on one worker thread, and each result is awaited with Future.get, so
 * the inserts finish before the queries run.
 */
package com.iflytek.example;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.iflytek.annotation.Column;
import com.iflytek.annotation.Table;
import com.iflytek.cache.BaseDao;
import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.CacheManager;
import com.iflytek.cache.CacheSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** README example: declare an entity, start the cache, save and query. */
@RunWith(RobolectricTestRunner.class)
public class EntityCacheExample {

    @Table(name = "score")
    public static class Score extends BaseEntity {
        @Column(name = "player")
        String player;
        @Column(name = "points")
        int points;
    }

    public static class ScoreDao extends BaseDao<Score> {
        public boolean add(String player, int points) {
            Score s = new Score();
            s.player = player;
            s.points = points;
            // Returns save's result for the new row. The id printed later comes from BaseEntity,
            // not from a field set here.
            return save(s);
        }

        public List<Score> all() {
            // A spec built with no conditions; with two rows saved, the test expects both back.
            return query(Score.class, new CacheSpec.Builder().build());
        }

        public List<Score> of(String player) {
            // The player name is bound to the ? placeholder rather than pasted into the where
            // text. With rows for ann and bob, only ann's single row matches.
            return query(Score.class, new CacheSpec.Builder().setWhere("player = ?", player).build());
        }
    }

    public static class GameDatabase extends CacheManager {
        public GameDatabase(Context context) {
            // The database name, its version and the DAO classes it can hand out are all fixed
            // here, once, in the constructor.
            init(context, new CacheConfig.Builder().setDatabaseName("game.db").setVersion(1)
                    .addDao(ScoreDao.class, 0, 0).build());
        }
    }

    @Test
    public void run() throws Exception {
        ScoreDao dao = new GameDatabase(RuntimeEnvironment.getApplication()).getDao(ScoreDao.class);
        // Dao calls wait for the database thread, so they must not run on the main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A single-thread executor runs its tasks one at a time, in order, so both add calls
        // finish before all() reads the table.
        List<Score> scores = worker.submit(() -> {
            dao.add("ann", 30);
            dao.add("bob", 12);
            return dao.all();
        }).get();
        for (Score s : scores) {
            System.out.println("#" + s.getId() + " " + s.player + ": " + s.points);
        }
        assertEquals(2, scores.size());
        List<Score> anns = worker.submit(() -> dao.of("ann")).get();
        System.out.println("ann's scores: " + anns.size());
        assertEquals(1, anns.size());
    }
}

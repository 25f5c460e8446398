/*
 * Runs CacheManager daos from end to end on Robolectric. A dao on a named database stores entities
 * in SQLite, and one with a null name keeps them in memory. Reopening the same file at a higher
 * version with a different entity class migrates the table. Each test builds a fresh manager
 * through start and runs every dao call through off, because a dao called on the test thread
 * throws. Queries return rows in insertion order, and ids start at 1.
 */
package com.iflytek.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.iflytek.annotation.Column;
import com.iflytek.annotation.Table;
import com.iflytek.exception.StorageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EntityCacheTest {

    @Table(name = "note")
    public static class Note extends BaseEntity {
        @Column(name = "title")
        String title;
        @Column(name = "stars")
        int stars;
    }

    /** The same table one version later, with a column added. */
    @Table(name = "note")
    public static class NoteV2 extends Note {
        @Column(name = "tag")
        String tag;
    }

    /** No @Table: kept in memory only. */
    public static class Memo extends BaseEntity {
        @Column(name = "text")
        String text;
    }

    /** No @Table, capacity 1: one entity per value of its memory key (an isMemoryKey column). */
    public static class Player extends BaseEntity {
        @Column(name = "name", isMemoryKey = true)
        String name;
    }

    public static class NoteDao extends BaseDao<Note> {
    }

    public static class PlayerDao extends BaseDao<Player> {
    }

    public static class NoteV2Dao extends BaseDao<NoteV2> {
    }

    public static class MemoDao extends BaseDao<Memo> {
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** BaseDao refuses to block the main thread, so every dao call runs on another thread. */
    static <V> V off(Callable<V> call) throws Exception {
        // Each call gets a new single-thread executor. get waits at most 20 seconds and rethrows a
        // failure of the call wrapped in ExecutionException; shutdown in finally lets the thread
        // end either way.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(20, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    private <D extends BaseDao<?>> D start(String db, int version, Class<D> dao, int capacity) {
        // The anonymous subclass gives each call a new manager, set up here with the database
        // name, version and one dao.
        CacheManager manager = new CacheManager() {
        };
        manager.init(context, new CacheConfig.Builder().setDatabaseName(db).setVersion(version)
                .addDao(dao, 0, capacity).build());
        return manager.getDao(dao);
    }

    private static Note note(String title, int stars) {
        Note n = new Note();
        n.title = title;
        n.stars = stars;
        return n;
    }

    @Test
    public void savesQueriesUpdatesAndDeletesInSqlite() throws Exception {
        final NoteDao dao = start("notes.db", 1, NoteDao.class, 0);
        final CacheSpec all = new CacheSpec.Builder().build();
        assertTrue(off(() -> dao.save(note("a", 1)) && dao.save(note("b", 2))));

        List<Note> notes = off(() -> dao.query(Note.class, all));
        assertEquals(2, notes.size());
        assertEquals("a", notes.get(0).title);
        assertEquals(2, notes.get(1).stars);
        // Ids follow save order from 1, so "a" gets id 1.
        assertEquals(1, notes.get(0).getId());

        off(() -> dao.update(note("a", 5), "title = ?", "a"));
        off(() -> dao.delete(Note.class, "title = ?", "b"));
        notes = off(() -> dao.query(Note.class, all));
        assertEquals(1, notes.size());
        // Only "a" is left, and it carries the stars written by the update.
        assertEquals(5, notes.get(0).stars);
    }

    @Test
    public void savingAnEntityAgainUpdatesItsRow() throws Exception {
        final NoteDao dao = start("resave.db", 1, NoteDao.class, 0);
        final Note n = note("a", 1);
        assertTrue(off(() -> dao.save(n)));
        n.stars = 2;
        // The second save of the same instance, which by now has an id, rewrites its row instead
        // of adding one.
        assertTrue(off(() -> dao.save(n)));
        // A null spec queries all rows.
        List<Note> notes = off(() -> dao.query(Note.class, null));
        assertEquals(1, notes.size());
        assertEquals(2, notes.get(0).stars);
        assertEquals(n.getId(), notes.get(0).getId());
    }

    @Test
    public void keepsEverySavedEntityInMemory() throws Exception {
        // A null database name with capacity 2 keeps Memo entities in memory only.
        final MemoDao dao = start(null, 1, MemoDao.class, 2);
        final Memo first = new Memo();
        final Memo second = new Memo();
        off(() -> dao.save(first) && dao.save(second));

        List<Memo> memos = off(() -> dao.query(Memo.class, null));
        assertEquals(2, memos.size());
        // assertSame shows that memory queries return the saved instances themselves, in save
        // order.
        assertSame(first, memos.get(0));
        assertSame(second, memos.get(1));

        off(() -> dao.delete(Memo.class));
        // delete with no where clause removes every entity, and the empty result comes back as
        // null, not as an empty list.
        assertNull(off(() -> dao.query(Memo.class, null)));
    }

    @Test
    public void queriesByConditionInSqliteAndByKeyInMemory() throws Exception {
        final NoteDao dao = start("where.db", 1, NoteDao.class, 0);
        off(() -> dao.save(note("a", 1)) && dao.save(note("b", 2)) && dao.save(note("a", 3)));
        // The ? placeholder takes "a" as its argument; the matches come back in insertion order,
        // stars 1 then 3.
        final CacheSpec onlyA = new CacheSpec.Builder().setWhere("title = ?", "a").build();
        List<Note> notes = off(() -> dao.query(Note.class, onlyA));
        assertEquals(2, notes.size());
        assertEquals(1, notes.get(0).stars);
        assertEquals(3, notes.get(1).stars);

        final PlayerDao players = start(null, 1, PlayerDao.class, 1);
        final Player ann = new Player();
        ann.name = "ann";
        final Player ben = new Player();
        ben.name = "ben";
        off(() -> players.save(ann));
        off(() -> players.save(ben));
        final CacheSpec annOnly = new CacheSpec.Builder().setWhere("name = ?", "ann").build();
        // The where clause on the key column is answered from memory and returns the saved ann
        // instance itself.
        List<Player> found = off(() -> players.query(Player.class, annOnly));
        assertEquals(1, found.size());
        assertSame(ann, found.get(0));
    }

    @Test
    public void upgradeKeepsRowsAndIds() throws Exception {
        final NoteDao v1 = start("upgrade.db", 1, NoteDao.class, 0);
        off(() -> v1.save(note("x", 1)) && v1.save(note("y", 2)) && v1.save(note("z", 3)));
        off(() -> v1.delete(Note.class, "title = ?", "x"));
        off(() -> v1.query(Note.class, null));

        // Version 2 of the same file with NoteV2 adds the tag column. The existing rows keep ids 2
        // and 3 and get null for tag.
        final NoteV2Dao v2 = start("upgrade.db", 2, NoteV2Dao.class, 0);
        List<NoteV2> notes = off(() -> v2.query(NoteV2.class, null));
        assertEquals(2, notes.size());
        assertEquals("y", notes.get(0).title);
        assertEquals(2, notes.get(0).getId());
        assertEquals(3, notes.get(1).getId());
        assertEquals(3, notes.get(1).stars);
        assertNull(notes.get(1).tag);

        // Dropping a column rebuilds the table; the kept columns, id included, are copied over.
        final NoteDao v3 = start("upgrade.db", 3, NoteDao.class, 0);
        List<Note> rebuilt = off(() -> v3.query(Note.class, null));
        assertEquals(2, rebuilt.size());
        // Row z keeps id 3 through the rebuild.
        assertEquals(3, rebuilt.get(1).getId());
        assertEquals("z", rebuilt.get(1).title);
    }

    @Test
    public void refusesBadConfigAndMainThreadCalls() {
        try {
            // build throws StorageException when no dao was added.
            new CacheConfig.Builder().setDatabaseName("none.db").build();
            fail("a config needs a dao");
        } catch (StorageException expected) {
        }
        CacheManager manager = new CacheManager() {
        };
        // A manager that was never initialised returns null from getDao.
        assertNull(manager.getDao(NoteDao.class));

        NoteDao dao = start("main.db", 1, NoteDao.class, 0);
        try {
            // Called on the test thread itself, a dao query throws a RuntimeException instead of
            // waiting on the database.
            dao.query(Note.class, null);
            fail("the main thread must not wait on the database");
        } catch (RuntimeException expected) {
        }
    }
}

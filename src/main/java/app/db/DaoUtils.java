/*
 * Wraps ORMLite lookups so callers pass a connection source and an entity class instead of holding
 * DAOs. Every method gets its DAO through dao(), which asks DaoManager on each call. find and save
 * turn SQLException into an unchecked RuntimeException; the other methods pass it on to the
 * caller.
 */
package app.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Static shortcuts over ORMLite's DAOs for the tables the app maps.
 */
public final class DaoUtils
{
    /**
     * Only static members, so the class is never instantiated.
     */
    private DaoUtils()
    {
    }

    @SuppressWarnings("unchecked")
    private static <T> Dao<T, Object> dao(ConnectionSource connectionSource, Class<T> type) throws SQLException
    {
        // The cast widens the id type to Object, so any id value compiles; a wrong id type only
        // fails at run time.
        return (Dao<T, Object>) DaoManager.createDao(connectionSource, type);
    }

    public static <T> T queryForId(ConnectionSource connectionSource, Class<T> type, Object id) throws SQLException
    {
        return dao(connectionSource, type).queryForId(id);
    }

    public static <T> List<T> queryForEq(ConnectionSource connectionSource, Class<T> type, String column, Object value) throws SQLException
    {
        // SelectArg binds the value as a query parameter instead of writing it into the SQL text.
        return dao(connectionSource, type).queryBuilder().where().eq(column, new SelectArg(value)).query();
    }

    /**
     * Same as queryForId, for callers without a throws clause.
     */
    public static <T> T find(ConnectionSource connectionSource, Class<T> type, Object id)
    {
        try
        {
            return queryForId(connectionSource, type, id);
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts the row, or updates it when its id exists.
     */
    @SuppressWarnings("unchecked")
    public static void save(ConnectionSource connectionSource, Object item)
    {
        try
        {
            // The runtime class of the item picks the DAO, so a subclass instance uses its own
            // class's mapping.
            dao(connectionSource, (Class<Object>) item.getClass()).createOrUpdate(item);
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static void delete(ConnectionSource connectionSource, Object item) throws SQLException
    {
        dao(connectionSource, (Class<Object>) item.getClass()).delete(item);
    }

    /**
     * The first row of the table, or null when it is empty.
     */
    public static <T> T queryFirst(ConnectionSource connectionSource, Class<T> type) throws SQLException
    {
        return dao(connectionSource, type).queryBuilder().queryForFirst();
    }
}

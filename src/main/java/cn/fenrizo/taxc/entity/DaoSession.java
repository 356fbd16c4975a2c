/*
 * Holds one DAO for the inspection form table, built on the session's own copy of the DAO config.
 * The copy carries an identity scope of the requested type, which clear empties.
 */
package cn.fenrizo.taxc.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tAXunJianDanEntityDaoConfig;

    private final TAXunJianDanEntityDao tAXunJianDanEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that each session gets its own identity scope; it relies on
        // DaoMaster having registered the DAO class.
        tAXunJianDanEntityDaoConfig = daoConfigMap.get(TAXunJianDanEntityDao.class).clone();
        tAXunJianDanEntityDaoConfig.initIdentityScope(type);

        tAXunJianDanEntityDao = new TAXunJianDanEntityDao(tAXunJianDanEntityDaoConfig, this);

        // Lets session-wide calls find this DAO by entity class.
        registerDao(TAXunJianDanEntity.class, tAXunJianDanEntityDao);
    }

    public void clear() {
        // Drops only the cached entity objects; database rows are untouched.
        tAXunJianDanEntityDaoConfig.clearIdentityScope();
    }

    public TAXunJianDanEntityDao getTAXunJianDanEntityDao() {
        return tAXunJianDanEntityDao;
    }
}

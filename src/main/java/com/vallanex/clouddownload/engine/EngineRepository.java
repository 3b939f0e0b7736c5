/*
 * Keeps the search engine list as SearchEngineBean rows in a LitePal table, and the related
 * settings (current engine id, quick-switch flag, first-setup flag, migration version) in SPUtils
 * preferences. bootstrapIfNeeded fills an empty table with five built-in engines, and
 * migrateIfNeeded uses a stored version number to bring older tables up to the built-in set and
 * order. Display order is the sortOrder column, with ties broken by createdAt. insert, reorder,
 * the migration and the server-order step all rewrite that column. getCurrent resolves the saved
 * id and falls back to the first engine in that order; buildSearchUrl fills an engine's template
 * with encoded user input.
 */
package com.vallanex.clouddownload.engine;

import android.content.ContentValues;
import android.text.TextUtils;

import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.utils.SPUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 自定义搜索引擎仓库。
 * <p>
 * 提供：内置种子数据、当前引擎偏好、快捷切换偏好开关等。
 */
public final class EngineRepository {

    private static final String SP_CURRENT_ENGINE_ID = "engine.current_id";
    private static final String SP_QUICK_SWITCH_ENABLED = "engine.quick_switch_enabled";
    private static final String SP_FIRST_SETUP_DONE = "engine.first_setup_done";
    private static final String SP_MIGRATION_VERSION = "engine.migration_version";

    /**
     * Stored versions below 3 run the full migration, version 3 runs only the Douyin upsert and
     * reorder, and 4 or higher skips everything.
     */
    private static final int CURRENT_MIGRATION = 4;

    private static final String BING_SITE = "https://cn.bing.com";
    private static final String BING_SEARCH = "https://cn.bing.com/search?q=%s";

    private static final String BAIDU_SITE = "https://www.baidu.com";
    private static final String BAIDU_SEARCH = "https://m.baidu.com/s?word=%s";

    private static final String DOUYIN_SITE = "https://so.douyin.com";
    private static final String DOUYIN_SEARCH = "https://so.douyin.com/s?search_entrance=aweme&keyword=%s&enter_method=normal_search";

    private static final String SO_SITE = "https://www.so.com";
    private static final String SO_SEARCH = "https://m.so.com/s?q=%s";

    private static final String SOGOU_SITE = "https://www.sogou.com";
    private static final String SOGOU_SEARCH = "https://wap.sogou.com/web/searchList.jsp?keyword=%s";

    /**
     * Every usable search template must contain this token; buildSearchUrl returns null for a
     * template without it.
     */
    private static final String SEARCH_PLACEHOLDER = "%s";

    private EngineRepository() {
    }

    /**
     * 首次启动注册种子数据：必应、百度、抖音、360、搜狗，按此相对顺序占 sortOrder 0..4。
     */
    public static synchronized void bootstrapIfNeeded() {
        // Any row at all, including a user-added one, counts, so seeding only ever happens on a
        // completely empty table.
        int count = LitePal.count(SearchEngineBean.class);
        if (count > 0) {
            return;
        }
        // All five seeds share one timestamp, so their order comes from sortOrder alone, not from
        // the createdAt tie-break.
        long now = System.currentTimeMillis();
        insertSeed("必应", BING_SITE, BING_SEARCH, 0, now);
        insertSeed("百度", BAIDU_SITE, BAIDU_SEARCH, 1, now);
        insertSeed("抖音", DOUYIN_SITE, DOUYIN_SEARCH, 2, now);
        insertSeed("360", SO_SITE, SO_SEARCH, 3, now);
        insertSeed("搜狗", SOGOU_SITE, SOGOU_SEARCH, 4, now);
    }

    /**
     * 结构化对齐：迁夸克→抖音；确保内置五家存在并铺到约定 sortOrder（不强行删除用户自定义引擎）。
     */
    public static synchronized void migrateIfNeeded() {
        // A never-written version reads as 0, which takes the full v < 3 path.
        int v = SPUtils.getData(SP_MIGRATION_VERSION, 0);
        if (v >= CURRENT_MIGRATION) {
            return;
        }
        // Quark is converted first so that a Douyin row already exists; the upsert then updates it
        // instead of appending a second one.
        if (v < 3) {
            migrateQuarkToDouyin();
            upsertBuiltIn("必应", BING_SITE, BING_SEARCH);
            upsertBuiltIn("百度", BAIDU_SITE, BAIDU_SEARCH);
            upsertBuiltIn("抖音", DOUYIN_SITE, DOUYIN_SEARCH);
            upsertBuiltIn("360", SO_SITE, SO_SEARCH);
            upsertBuiltIn("搜狗", SOGOU_SITE, SOGOU_SEARCH);
            applyBuiltInOrder();
        } else if (v < 4) {
            upsertBuiltIn("抖音", DOUYIN_SITE, DOUYIN_SEARCH);
            applyBuiltInOrder();
        }
        // Written only after the steps return, so a step that throws leaves the old version and
        // the migration runs again next time.
        SPUtils.putData(SP_MIGRATION_VERSION, CURRENT_MIGRATION);
    }

    private static SearchEngineBean insertSeed(String name, String siteUrl, String searchUrl,
                                               int sortOrder, long createdAt) {
        SearchEngineBean e = new SearchEngineBean();
        e.setName(name);
        e.setSiteUrl(siteUrl);
        e.setSearchUrl(searchUrl);
        e.setSortOrder(sortOrder);
        e.setCreatedAt(createdAt);
        e.save();
        return e;
    }

    /**
     * 同名优先更新站点与模板；无同名则追加到 sortOrder 末位。
     */
    private static SearchEngineBean upsertBuiltIn(String name, String siteUrl, String searchUrl) {
        // Matches on the exact name, and only the first such row is updated; other rows with the
        // same name are left alone.
        SearchEngineBean existing = findFirstByName(name);
        if (existing != null) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("siteurl", siteUrl);
            cv.put("searchurl", searchUrl);
            LitePal.update(SearchEngineBean.class, cv, existing.getId());
            // Keeps the returned bean in step with the row just written, without a second query.
            existing.setName(name);
            existing.setSiteUrl(siteUrl);
            existing.setSearchUrl(searchUrl);
            return existing;
        }
        // Starting at -1 makes an empty table yield sortOrder 0; with orders 0..4 present, the new
        // row gets 5.
        int maxOrder = -1;
        for (SearchEngineBean e : getAll()) {
            if (e.getSortOrder() > maxOrder) {
                maxOrder = e.getSortOrder();
            }
        }
        long now = System.currentTimeMillis();
        return insertSeed(name, siteUrl, searchUrl, maxOrder + 1, now);
    }

    private static void migrateQuarkToDouyin() {
        // Read before any rows are deleted, so a selection that pointed at a removed Quark row can
        // be redirected afterwards.
        long savedId = SPUtils.getData(SP_CURRENT_ENGINE_ID, -1L);
        SearchEngineBean douyin = findFirstByName("抖音");
        // Catches Quark rows by name or by a template URL containing that pattern, so a renamed
        // copy is found too.
        List<SearchEngineBean> quarkList = LitePal.where("name = ? or searchUrl like ?", "夸克", "%quark.sm.cn%")
                .find(SearchEngineBean.class);
        // With no Douyin row yet, the first Quark row is rewritten in place and keeps its id and
        // sortOrder. Removing it from the list spares it from the deletion loop below.
        if (douyin == null && quarkList != null && !quarkList.isEmpty()) {
            SearchEngineBean first = quarkList.remove(0);
            ContentValues cv = new ContentValues();
            cv.put("name", "抖音");
            cv.put("siteurl", DOUYIN_SITE);
            cv.put("searchurl", DOUYIN_SEARCH);
            LitePal.update(SearchEngineBean.class, cv, first.getId());
            // Re-read so the bean carries the new name and URLs.
            douyin = LitePal.find(SearchEngineBean.class, first.getId());
        }
        if (douyin == null) {
            long now = System.currentTimeMillis();
            // Neither Douyin nor Quark existed, so Douyin is inserted at its built-in slot 2.
            douyin = insertSeed("抖音", DOUYIN_SITE, DOUYIN_SEARCH, 2, now);
        }
        if (quarkList != null) {
            for (SearchEngineBean q : quarkList) {
                // A row found by the Douyin name can also match the Quark query through its URL;
                // it must not be deleted.
                if (q.getId() == douyin.getId()) {
                    continue;
                }
                LitePal.delete(SearchEngineBean.class, q.getId());
                // A saved current id pointing at a deleted row is moved to Douyin. The in-place
                // conversion keeps its id, so a selection on that row still holds.
                if (savedId == q.getId()) {
                    setCurrent(douyin.getId());
                }
            }
        }
    }

    private static SearchEngineBean findFirstByName(String name) {
        // The query sets no order, so with duplicate names which row comes back is up to the
        // database.
        return LitePal.where("name = ?", name).findFirst(SearchEngineBean.class);
    }

    private static final String[] BUILT_IN_ORDER = {
        "必应", "百度", "抖音", "360", "搜狗"
    };

    /**
     * Built-ins present get consecutive ranks in BUILT_IN_ORDER, then every other engine follows
     * in its current display order. Example: with 360 missing, the four built-ins take 0..3 and
     * custom engines start at 4. A second row carrying a built-in name is skipped by both loops
     * and keeps its old sortOrder.
     */
    private static void applyBuiltInOrder() {
        int rank = 0;
        for (String name : BUILT_IN_ORDER) {
            SearchEngineBean e = findFirstByName(name);
            if (e == null) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("sortorder", rank++);
            LitePal.update(SearchEngineBean.class, cv, e.getId());
        }
        for (SearchEngineBean e : getAll()) {
            if (isBuiltInName(e.getName())) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("sortorder", rank++);
            LitePal.update(SearchEngineBean.class, cv, e.getId());
        }
    }

    /**
     * Null or empty names are never built-in.
     */
    private static boolean isBuiltInName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String b : BUILT_IN_ORDER) {
            if (b.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 兜底：引擎表为空时补回必应。
     */
    public static synchronized void ensureNotEmpty() {
        if (LitePal.count(SearchEngineBean.class) > 0) {
            return;
        }
        insertSeed("必应", BING_SITE, BING_SEARCH, 0, System.currentTimeMillis());
    }

    public static List<SearchEngineBean> getAll() {
        // Never returns null, so callers can test isEmpty or iterate directly.
        List<SearchEngineBean> list = LitePal.order("sortOrder asc, createdAt asc")
                .find(SearchEngineBean.class);
        return list != null ? list : new ArrayList<>();
    }

    public static SearchEngineBean getCurrent() {
        long id = SPUtils.getData(SP_CURRENT_ENGINE_ID, -1L);
        SearchEngineBean cur = null;
        // The default -1, or any id that is not positive, skips the lookup; a stale id whose row
        // was deleted yields null and falls through.
        if (id > 0) {
            cur = LitePal.find(SearchEngineBean.class, id);
        }
        if (cur != null) {
            return cur;
        }
        // The fallback is persisted, so later calls find it directly until it is deleted.
        List<SearchEngineBean> all = getAll();
        if (all.isEmpty()) {
            // ensureNotEmpty guarantees at least one row, which makes all.get(0) below safe.
            ensureNotEmpty();
            all = getAll();
        }
        cur = all.get(0);
        setCurrent(cur.getId());
        return cur;
    }

    public static void setCurrent(long id) {
        SPUtils.putData(SP_CURRENT_ENGINE_ID, id);
    }

    public static boolean isQuickSwitchEnabled() {
        return SPUtils.getData(SP_QUICK_SWITCH_ENABLED, true);
    }

    public static void setQuickSwitchEnabled(boolean enabled) {
        SPUtils.putData(SP_QUICK_SWITCH_ENABLED, enabled);
    }

    public static SearchEngineBean insert(String name, String siteUrl, String searchUrl) {
        SearchEngineBean e = new SearchEngineBean();
        e.setName(name);
        e.setSiteUrl(siteUrl);
        e.setSearchUrl(searchUrl);
        e.setCreatedAt(System.currentTimeMillis());
        // Appends after the highest existing sortOrder, the same way upsertBuiltIn does, so new
        // engines always land at the end.
        int maxOrder = -1;
        for (SearchEngineBean b : getAll()) {
            if (b.getSortOrder() > maxOrder) {
                maxOrder = b.getSortOrder();
            }
        }
        e.setSortOrder(maxOrder + 1);
        e.save();
        return e;
    }

    public static void delete(long id) {
        LitePal.delete(SearchEngineBean.class, id);
        // Clearing the saved id makes the next getCurrent fall back to the first engine in order.
        long current = SPUtils.getData(SP_CURRENT_ENGINE_ID, -1L);
        if (current == id) {
            SPUtils.putData(SP_CURRENT_ENGINE_ID, -1L);
        }
        //全部删完时补回默认引擎，避免空列表。
        ensureNotEmpty();
    }

    public static void reorder(List<Long> orderedIds) {
        if (orderedIds == null) {
            return;
        }
        // The list index becomes the sortOrder, so ids [7, 3] give row 7 order 0 and row 3 order
        // 1. Rows whose ids are absent keep their old value.
        for (int i = 0; i < orderedIds.size(); i++) {
            Long id = orderedIds.get(i);
            ContentValues v = new ContentValues();
            v.put("sortorder", i);
            LitePal.update(SearchEngineBean.class, v, id);
        }
    }

    public static boolean isFirstSetupDone() {
        return SPUtils.getData(SP_FIRST_SETUP_DONE, false);
    }

    public static void markFirstSetupDone() {
        SPUtils.putData(SP_FIRST_SETUP_DONE, true);
    }

    /**
     * 按服务器下发的引擎名称顺序重排 sortOrder，仅在首次设置未完成时生效一次；
     * 列表中有但本地没有的名字跳过，不自动新建；其余本地引擎依次排在后面。
     * 列表为空时不做任何事情。
     */
    public static synchronized void applyServerDefaultOrderIfFirstTime(List<String> preferredNames) {
        // Once the first-setup flag is set, this is a no-op. The selector dialog also sets the
        // flag when the user picks an engine, so a manual choice blocks any later server ordering.
        if (preferredNames == null || preferredNames.isEmpty()) {
            return;
        }
        if (isFirstSetupDone()) {
            return;
        }
        List<SearchEngineBean> all = getAll();
        if (all.isEmpty()) {
            return;
        }
        // Example with five built-ins and names [百度, 必应]: 百度 gets 0, 必应 gets 1, and the rest
        // follow from 2 in their previous order; 百度 then becomes current.
        int rank = 0;
        long firstAppliedId = -1;
        for (String preferredName : preferredNames) {
            if (TextUtils.isEmpty(preferredName)) {
                continue;
            }
            for (SearchEngineBean e : all) {
                if (preferredName.equals(e.getName())) {
                    ContentValues cv = new ContentValues();
                    cv.put("sortorder", rank);
                    LitePal.update(SearchEngineBean.class, cv, e.getId());
                    if (firstAppliedId < 0) {
                        firstAppliedId = e.getId();
                    }
                    rank++;
                    break;
                }
            }
        }
        // Walks the snapshot taken before the first loop, so unmatched engines keep their previous
        // relative order. Any row whose name appears in the list counts as a hit, even a duplicate
        // the first loop never touched.
        for (SearchEngineBean e : all) {
            boolean hit = false;
            for (String name : preferredNames) {
                if (name != null && name.equals(e.getName())) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                ContentValues cv = new ContentValues();
                cv.put("sortorder", rank);
                LitePal.update(SearchEngineBean.class, cv, e.getId());
                rank++;
            }
        }
        // Set only when at least one name matched; otherwise the current engine is left as it was.
        if (firstAppliedId > 0) {
            setCurrent(firstAppliedId);
        }
        // The flag is set even when nothing matched, so the server order is tried at most once per
        // install.
        markFirstSetupDone();
    }

    /**
     * 由引擎根据用户输入构造最终可打开的 URL。
     */
    public static String buildSearchUrl(SearchEngineBean engine, String userInput) {
        if (engine == null) {
            return null;
        }
        String tpl = engine.getSearchUrl();
        if (TextUtils.isEmpty(tpl) || !tpl.contains(SEARCH_PLACEHOLDER)) {
            return null;
        }
        // Null input becomes an empty keyword, producing the template with an empty query.
        String key = userInput == null ? "" : userInput;
        String encoded;
        try {
            encoded = URLEncoder.encode(key, "UTF-8");
            //URLEncoder 会把空格编为 +，这里换成 %20
            encoded = encoded.replace("+", "%20");
        } catch (Exception e) {
            // Falls back to the raw input if encoding throws.
            encoded = key;
        }
        return tpl.replace(SEARCH_PLACEHOLDER, encoded);
    }
}

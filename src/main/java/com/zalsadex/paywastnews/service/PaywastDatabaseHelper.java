/*
 * Local SQLite cache of languages, categories, news sources and news articles, with a link table
 * that ties each article to its categories. putLanguages, putCategories and putNews upsert rows,
 * replacing any row that has the same key. getNews chooses one of three joined queries and
 * rebuilds each News with its Source and with its categories, which a second query per row reads
 * back. In the plain category case it first trims that category's links to the 20 highest news
 * ids, leaving orphaned articles that deleteUnusedNews can then delete.
 */
package com.zalsadex.paywastnews.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.Language;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.domain.Source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaywastDatabaseHelper extends SQLiteOpenHelper {

	// Database version
	private static final int DATABASE_VERSION = 1;

	private static final String DATA_BASE_NAME = "paywastDB";

	private static final String SOURCES_TABLE_NAME = "source";
	private static final String SOURCES_ID_KEY = "id";
	private static final String SOURCES_NAME_KEY = "name";
	private static final String SOURCES_URL_KEY = "url";
	private static final String SOURCES_LOGO_URL_KEY = "logoUrl";

	private static final String LANGUAGES_TABLE_NAME = "languages";
	private static final String LANGUAGES_ID_KEY = "id";
	private static final String LANGUAGES_NAME_KEY = "name";

	private static final String CATEGORY_TABLE_NAME = "category";
	private static final String CATEGORY_ID_KEY = "id";
	private static final String CATEGORY_NAME_KEY = "name";
	private static final String CATEGORY_LANGUAGE_ID_KEY = "languageId";
	/**
	 * Category icon URLs are stored in a column named logoUrl.
	 */
	private static final String CATEGORY_ICON_URL_KEY = "logoUrl";

	private static final String NEWS_TABLE_NAME = "news";
	private static final String NEWS_ID_KEY = "id";
	private static final String NEWS_TEXT_KEY = "text";
	private static final String NEWS_TITLE_KEY = "title";
	private static final String NEWS_FULL_TEXT_KEY = "fullText";
	private static final String NEWS_IMAGE_URL_KEY = "imageUrl";
	private static final String NEWS_TIME_KEY = "time";
	private static final String NEWS_AUTHOR_KEY = "author";
	private static final String NEWS_LANGUAGE_ID_KEY = "newsLanguageId";
	private static final String NEWS_SOURCE_ID_KEY = "sourceId";

	/**
	 * Link table with one row per (news, category) pair. The composite primary key prevents
	 * duplicate pairs, and its news foreign key is declared ON DELETE CASCADE.
	 */
	private static final String NEWS_CATEGORY_TABLE_NAME = "newsCategory";
	private static final String NEWS_CATEGORY_NEWS_ID_KEY = "newsId";
	private static final String NEWS_CATEGORY_CATEGORY_ID_KEY = "categoryId";

	/**
	 * Alias for source.name in the select queries; getNews reads the Source name through it.
	 */
	private static final String SOURCE_NAME_ALIAS = "sourceName";

	private static final String CREATE_SOURCES_TABLE_QUERY = "CREATE TABLE " + SOURCES_TABLE_NAME + " (" + SOURCES_ID_KEY
			+ " TEXT PRIMARY KEY, " + SOURCES_NAME_KEY + " TEXT, " + SOURCES_URL_KEY + " TEXT, " + SOURCES_LOGO_URL_KEY
			+ " TEXT);";

	/**
	 * Language ids are short codes such as "en", declared VARCHAR(2).
	 */
	private static final String CREATE_LANGUAGES_TABLE_QUERY = "CREATE TABLE " + LANGUAGES_TABLE_NAME + " (" + LANGUAGES_ID_KEY
			+ " VARCHAR(2) PRIMARY KEY, " + LANGUAGES_NAME_KEY + " TEXT);";

	private static final String CREATE_CATEGORIES_TABLE_QUERY = "CREATE TABLE " + CATEGORY_TABLE_NAME + " (" + CATEGORY_ID_KEY
			+ " INTEGER PRIMARY KEY, " + CATEGORY_NAME_KEY + " TEXT, " + CATEGORY_LANGUAGE_ID_KEY + " TEXT, " + CATEGORY_ICON_URL_KEY
			+ " TEXT, " + "FOREIGN KEY(" + CATEGORY_LANGUAGE_ID_KEY + ") REFERENCES " + LANGUAGES_TABLE_NAME + "(" + LANGUAGES_ID_KEY
			+ "));";

	/**
	 * time holds epoch milliseconds, as putNews writes them from Date.getTime().
	 */
	private static final String CREATE_NEWS_TABLE_QUERY = " CREATE TABLE " + NEWS_TABLE_NAME + " (" + NEWS_ID_KEY + " INTEGER PRIMARY KEY, "
			+ NEWS_TEXT_KEY + " TEXT," + NEWS_TITLE_KEY + " TEXT," + NEWS_FULL_TEXT_KEY + " TEXT, " + NEWS_IMAGE_URL_KEY + " TEXT, "
			+ NEWS_TIME_KEY + " INTEGER, " + NEWS_AUTHOR_KEY + " TEXT, " + NEWS_LANGUAGE_ID_KEY + " TEXT, " + NEWS_SOURCE_ID_KEY + " TEXT, "
			+ "FOREIGN KEY(" + NEWS_SOURCE_ID_KEY + ") REFERENCES " + SOURCES_TABLE_NAME + "(" + SOURCES_ID_KEY + "));";

	private static final String CREATE_NEWS_CATEGORIES_TABLE = "CREATE TABLE " + NEWS_CATEGORY_TABLE_NAME + " (" + NEWS_CATEGORY_NEWS_ID_KEY
			+ " INTEGER, " + NEWS_CATEGORY_CATEGORY_ID_KEY + " INTEGER, " + "PRIMARY KEY(" + NEWS_CATEGORY_NEWS_ID_KEY + ", "
			+ NEWS_CATEGORY_CATEGORY_ID_KEY + "), " + "FOREIGN KEY(" + NEWS_CATEGORY_NEWS_ID_KEY + ") REFERENCES " + NEWS_TABLE_NAME + "("
			+ NEWS_ID_KEY + ") ON DELETE CASCADE, " + "FOREIGN KEY(" + NEWS_CATEGORY_CATEGORY_ID_KEY + ") REFERENCES " + CATEGORY_TABLE_NAME
			+ "(" + CATEGORY_ID_KEY + "));";

	/**
	 * Caps both the uncategorised feed and the number of links DELETE_OLD_NEWS keeps per category.
	 */
	private static final String DEFAULT_LIMIT = "20";
	/**
	 * Newest 20 articles in one language regardless of category. The inner join leaves out any
	 * article whose source row is missing.
	 */
	private static final String SELECT_NEWS_QUERY_WITHOUT_CATEGORY = "SELECT " + NEWS_TABLE_NAME + ".*, " + SOURCES_TABLE_NAME + "."
			+ SOURCES_NAME_KEY + " AS '" + SOURCE_NAME_ALIAS + "', " + SOURCES_TABLE_NAME + "." + SOURCES_URL_KEY + ", " + SOURCES_TABLE_NAME
			+ "." + SOURCES_LOGO_URL_KEY + " FROM " + NEWS_TABLE_NAME + " INNER JOIN " + SOURCES_TABLE_NAME + " ON " + NEWS_TABLE_NAME + "."
			+ NEWS_SOURCE_ID_KEY + " = " + SOURCES_TABLE_NAME + "." + SOURCES_ID_KEY + " WHERE " + NEWS_LANGUAGE_ID_KEY + "=? "
			+ " ORDER BY " + NEWS_TIME_KEY + " DESC LIMIT " + DEFAULT_LIMIT + ";";

	/**
	 * All articles linked to one category in one language, newest first, with no LIMIT. getNews
	 * runs DELETE_OLD_NEWS just before it, so at most 20 links remain for that category.
	 */
	private static final String SELECT_NEWS_QUERY_WITH_CATEGORY = "SELECT " + NEWS_TABLE_NAME + ".*, " + SOURCES_TABLE_NAME + "."
			+ SOURCES_NAME_KEY + " AS '" + SOURCE_NAME_ALIAS + "', " + SOURCES_TABLE_NAME + "." + SOURCES_URL_KEY + ", " + SOURCES_TABLE_NAME
			+ "." + SOURCES_LOGO_URL_KEY + " FROM " + NEWS_CATEGORY_TABLE_NAME + " INNER JOIN " + NEWS_TABLE_NAME + " ON " + NEWS_TABLE_NAME
			+ "." + NEWS_ID_KEY + " = " + NEWS_CATEGORY_TABLE_NAME + "." + NEWS_CATEGORY_NEWS_ID_KEY + " INNER JOIN " + SOURCES_TABLE_NAME
			+ " ON " + NEWS_TABLE_NAME + "." + NEWS_SOURCE_ID_KEY + " = " + SOURCES_TABLE_NAME + "." + SOURCES_ID_KEY + " WHERE "
			+ NEWS_CATEGORY_CATEGORY_ID_KEY + "=? AND " + NEWS_LANGUAGE_ID_KEY + "=? " + " ORDER BY " + NEWS_TIME_KEY + " DESC;";

	/**
	 * Up to RELATED_NEWS_LIMIT (3) other articles that share the category and language, excluding
	 * the article whose id is bound to the third placeholder.
	 */
	private static final String SELECT_SIMILAR_NEWS_QUERY = "SELECT " + NEWS_TABLE_NAME + ".*, " + SOURCES_TABLE_NAME + "." + SOURCES_NAME_KEY
			+ " AS '" + SOURCE_NAME_ALIAS + "', " + SOURCES_TABLE_NAME + "." + SOURCES_URL_KEY + ", " + SOURCES_TABLE_NAME + "."
			+ SOURCES_LOGO_URL_KEY + " FROM " + NEWS_CATEGORY_TABLE_NAME + " INNER JOIN " + NEWS_TABLE_NAME + " ON " + NEWS_TABLE_NAME + "."
			+ NEWS_ID_KEY + " = " + NEWS_CATEGORY_TABLE_NAME + "." + NEWS_CATEGORY_NEWS_ID_KEY + " INNER JOIN " + SOURCES_TABLE_NAME + " ON "
			+ NEWS_TABLE_NAME + "." + NEWS_SOURCE_ID_KEY + " = " + SOURCES_TABLE_NAME + "." + SOURCES_ID_KEY + " WHERE "
			+ NEWS_CATEGORY_CATEGORY_ID_KEY + "=? AND " + NEWS_LANGUAGE_ID_KEY + "=? AND " + NEWS_TABLE_NAME + "." + NEWS_ID_KEY + "!=?"
			+ " ORDER BY " + NEWS_TIME_KEY + " DESC LIMIT " + Constants.RELATED_NEWS_LIMIT + ";";

	/**
	 * Deletes a category's links except the 20 with the highest news ids, and both placeholders
	 * take the same category id. Ids decide, not time: if category 7 links to ids 1 through 25,
	 * the links to 1 through 5 go.
	 */
	private static final String DELETE_OLD_NEWS = "DELETE FROM " + NEWS_CATEGORY_TABLE_NAME + " WHERE " + NEWS_CATEGORY_CATEGORY_ID_KEY
			+ " =? AND " + NEWS_CATEGORY_NEWS_ID_KEY + " NOT IN (" + "SELECT " + NEWS_CATEGORY_NEWS_ID_KEY + " FROM "
			+ NEWS_CATEGORY_TABLE_NAME + " WHERE " + NEWS_CATEGORY_CATEGORY_ID_KEY + "=? ORDER BY " + NEWS_CATEGORY_NEWS_ID_KEY + " DESC LIMIT "
			+ DEFAULT_LIMIT + ");";

	/**
	 * Deletes news rows that have no category link left, such as those unlinked by
	 * DELETE_OLD_NEWS.
	 */
	private static final String DELETE_UNUSED_NEWS = "DELETE FROM " + NEWS_TABLE_NAME + " WHERE " + NEWS_ID_KEY + " NOT IN (SELECT "
			+ NEWS_CATEGORY_NEWS_ID_KEY + " FROM " + NEWS_CATEGORY_TABLE_NAME + ");";

	/**
	 * Every category linked to one news id.
	 */
	private static final String SELECT_NEWS_CATEGORIES = "SELECT " + CATEGORY_TABLE_NAME + ".* FROM " + NEWS_CATEGORY_TABLE_NAME
			+ " INNER JOIN " + CATEGORY_TABLE_NAME + " ON " + NEWS_CATEGORY_TABLE_NAME + "." + NEWS_CATEGORY_CATEGORY_ID_KEY + " = "
			+ CATEGORY_TABLE_NAME + "." + CATEGORY_ID_KEY + " WHERE " + NEWS_CATEGORY_NEWS_ID_KEY + "=?;";

	public PaywastDatabaseHelper(Context context) {
		super(context, DATA_BASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SOURCES_TABLE_QUERY);
		db.execSQL(CREATE_LANGUAGES_TABLE_QUERY);
		db.execSQL(CREATE_CATEGORIES_TABLE_QUERY);
		db.execSQL(CREATE_NEWS_TABLE_QUERY);
		db.execSQL(CREATE_NEWS_CATEGORIES_TABLE);
		// Turns on SQLite foreign key enforcement, which the declared cascade on the link table
		// depends on.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Upserts each language by id. No transaction wraps the loop, so each insert commits on its
	 * own.
	 */
	public void putLanguages(List<Language> languages) {
		SQLiteDatabase db = this.getWritableDatabase();

		for (Language language : languages) {

			ContentValues contentValue = new ContentValues(3);
			contentValue.put(LANGUAGES_ID_KEY, language.id);
			contentValue.put(LANGUAGES_NAME_KEY, language.name);
			db.insertWithOnConflict(LANGUAGES_TABLE_NAME, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Returns every stored language in whatever order SQLite yields; an empty table gives an empty
	 * list.
	 */
	public List<Language> getLanguages() {
		Cursor cursor = this.getReadableDatabase().query(LANGUAGES_TABLE_NAME, null, null, null, null, null, null);
		List<Language> languages = new ArrayList<Language>(cursor.getCount());

		int idColumn = cursor.getColumnIndex(LANGUAGES_ID_KEY);
		int nameColumn = cursor.getColumnIndex(LANGUAGES_NAME_KEY);

		while (cursor.moveToNext()) {
			Language language = new Language(cursor.getString(idColumn), cursor.getString(nameColumn));
			languages.add(language);
		}

		cursor.close();
		return languages;
	}

	public void putCategories(List<Category> categories) {
		SQLiteDatabase db = this.getWritableDatabase();

		for (Category category : categories) {
			// Categories without an id are skipped because id is the primary key.
			if (category.id == null) {
				continue;
			}

			ContentValues contentValue = new ContentValues(4);
			contentValue.put(CATEGORY_ID_KEY, category.id);
			contentValue.put(CATEGORY_NAME_KEY, category.name);
			contentValue.put(CATEGORY_LANGUAGE_ID_KEY, category.languageId);
			contentValue.put(CATEGORY_ICON_URL_KEY, category.iconUrl);

			db.insertWithOnConflict(CATEGORY_TABLE_NAME, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Returns only the categories whose languageId matches the argument.
	 */
	public List<Category> getCategories(String languageId) {
		Cursor cursor = this.getReadableDatabase().query(CATEGORY_TABLE_NAME, null, CATEGORY_LANGUAGE_ID_KEY + "=?", new String[] { languageId },
				null, null, null);

		List<Category> categories = new ArrayList<Category>(cursor.getCount());

		int idColumn = cursor.getColumnIndex(CATEGORY_ID_KEY);
		int nameColumn = cursor.getColumnIndex(CATEGORY_NAME_KEY);
		int languageIdColumn = cursor.getColumnIndex(CATEGORY_LANGUAGE_ID_KEY);
		int iconColumn = cursor.getColumnIndex(CATEGORY_ICON_URL_KEY);

		while (cursor.moveToNext()) {
			Category category = new Category(cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getString(languageIdColumn),
					cursor.getString(iconColumn));
			categories.add(category);
		}

		cursor.close();
		return categories;
	}

	/**
	 * One transaction wraps the whole batch so it commits together. For each article, its source
	 * is upserted first, then one link for each category that has an id, then the article row
	 * itself. A source shared by several articles is simply rewritten each time.
	 */
	public void putNews(List<News> newsList) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (News news : newsList) {
			ContentValues sourceContentValue = new ContentValues(4);
			sourceContentValue.put(SOURCES_ID_KEY, news.source.id);
			sourceContentValue.put(SOURCES_NAME_KEY, news.source.name);
			sourceContentValue.put(SOURCES_URL_KEY, news.source.url);
			sourceContentValue.put(SOURCES_LOGO_URL_KEY, news.source.logoUrl);
			db.insertWithOnConflict(SOURCES_TABLE_NAME, null, sourceContentValue, SQLiteDatabase.CONFLICT_REPLACE);

			for (Category category : news.categories) {
				if (category.id == null) {
					continue;
				}

				ContentValues newsCategoryContentValue = new ContentValues(2);
				newsCategoryContentValue.put(NEWS_CATEGORY_NEWS_ID_KEY, news.id);
				newsCategoryContentValue.put(NEWS_CATEGORY_CATEGORY_ID_KEY, category.id);
				db.insertWithOnConflict(NEWS_CATEGORY_TABLE_NAME, null, newsCategoryContentValue, SQLiteDatabase.CONFLICT_REPLACE);
			}

			ContentValues contentValue = new ContentValues(9);
			contentValue.put(NEWS_ID_KEY, news.id);
			contentValue.put(NEWS_TITLE_KEY, news.title);
			contentValue.put(NEWS_TEXT_KEY, news.text);
			contentValue.put(NEWS_FULL_TEXT_KEY, news.fullText);
			contentValue.put(NEWS_IMAGE_URL_KEY, news.imageUrl);
			// Stored as epoch milliseconds; getNews turns it back into a Date.
			contentValue.put(NEWS_TIME_KEY, news.time.getTime());
			contentValue.put(NEWS_AUTHOR_KEY, news.author);
			contentValue.put(NEWS_LANGUAGE_ID_KEY, news.languageId);
			contentValue.put(NEWS_SOURCE_ID_KEY, news.source.id);

			db.insertWithOnConflict(NEWS_TABLE_NAME, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Passing 0 as excludedNewsId selects the full category list rather than the related-news
	 * query.
	 */
	public List<News> getNews(Long categoryId, String language) {
		return getNews(categoryId, language, 0);
	}

	/**
	 * A null categoryId gives the newest 20 articles in the language and ignores excludedNewsId. A
	 * category with excludedNewsId 0 first trims that category's links, then returns what remains.
	 * Any other excludedNewsId returns up to 3 related articles. For example, (7, "en", 42) lists
	 * at most 3 English articles in category 7, not counting article 42.
	 */
	public List<News> getNews(Long categoryId, String language, long excludedNewsId) {
		// Writable because the category branch runs a DELETE before reading.
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor newsCursor;

		if (categoryId == null) {
			newsCursor = db.rawQuery(SELECT_NEWS_QUERY_WITHOUT_CATEGORY, new String[] { language });
		} else if (excludedNewsId == 0) {
			// Trimming runs before the read, so the returned list covers at most 20 links for this
			// category.
			db.execSQL(DELETE_OLD_NEWS, new Long[] { categoryId, categoryId });
			newsCursor = db.rawQuery(SELECT_NEWS_QUERY_WITH_CATEGORY, new String[] { String.valueOf(categoryId), language });
		} else {
			newsCursor = db.rawQuery(SELECT_SIMILAR_NEWS_QUERY, new String[] { String.valueOf(categoryId), language, String.valueOf(excludedNewsId) });
		}

		List<News> newsList = new ArrayList<News>(newsCursor.getCount());

		int idColumnIndex = newsCursor.getColumnIndex(NEWS_ID_KEY);
		int titleColumnIndex = newsCursor.getColumnIndex(NEWS_TITLE_KEY);
		int textColumnIndex = newsCursor.getColumnIndex(NEWS_TEXT_KEY);
		int fullTextColumnIndex = newsCursor.getColumnIndex(NEWS_FULL_TEXT_KEY);
		int imageUrlColumnIndex = newsCursor.getColumnIndex(NEWS_IMAGE_URL_KEY);
		int timeColumnIndex = newsCursor.getColumnIndex(NEWS_TIME_KEY);
		int authorColumnIndex = newsCursor.getColumnIndex(NEWS_AUTHOR_KEY);
		int languageColumnIndex = newsCursor.getColumnIndex(NEWS_LANGUAGE_ID_KEY);
		int sourceColumnIndex = newsCursor.getColumnIndex(NEWS_SOURCE_ID_KEY);
		int sourceNameColumnIndex = newsCursor.getColumnIndex(SOURCE_NAME_ALIAS);
		// The news table has no url or logoUrl column, so these source columns are found by their
		// bare names; the source name is read through its alias.
		int sourceUrlColumnIndex = newsCursor.getColumnIndex(SOURCES_URL_KEY);
		int sourceLogoColumnIndex = newsCursor.getColumnIndex(SOURCES_LOGO_URL_KEY);

		while (newsCursor.moveToNext()) {
			long id = newsCursor.getLong(idColumnIndex);
			// A second query per article fetches its categories, so a list of n articles costs n+1
			// queries.
			Cursor newsCategoriesCursor = db.rawQuery(SELECT_NEWS_CATEGORIES, new String[] { String.valueOf(id) });

			int categoryIdColumnIndex = newsCategoriesCursor.getColumnIndex(CATEGORY_ID_KEY);
			int categoryNameColumnIndex = newsCategoriesCursor.getColumnIndex(CATEGORY_NAME_KEY);
			int categoryLanguageColumnIndex = newsCategoriesCursor.getColumnIndex(CATEGORY_LANGUAGE_ID_KEY);
			int categoryLogoColumnIndex = newsCategoriesCursor.getColumnIndex(CATEGORY_ICON_URL_KEY);
			int newsCategoryCount = newsCategoriesCursor.getCount();
			List<Category> newsCategories = new ArrayList<Category>(newsCategoryCount);
			if (newsCategoryCount > 0) {
				while (newsCategoriesCursor.moveToNext()) {
					Category category = new Category(newsCategoriesCursor.getLong(categoryIdColumnIndex),
							newsCategoriesCursor.getString(categoryNameColumnIndex),
							newsCategoriesCursor.getString(categoryLanguageColumnIndex), newsCategoriesCursor.getString(categoryLogoColumnIndex));
					newsCategories.add(category);
				}
			} else {
				// An article with no linked category gets the default category, so every returned
				// News has at least one category.
				newsCategories.add(Category.getDefaultCategory());
			}

			newsCategoriesCursor.close();

			News news = new News(id, newsCursor.getString(titleColumnIndex), newsCursor.getString(textColumnIndex),
					newsCursor.getString(fullTextColumnIndex), newsCursor.getString(imageUrlColumnIndex), new Date(newsCursor
							.getLong(timeColumnIndex)), newsCursor.getString(authorColumnIndex), newsCategories,
					newsCursor.getString(languageColumnIndex), new Source(newsCursor.getString(sourceColumnIndex), newsCursor
							.getString(sourceNameColumnIndex), newsCursor.getString(sourceUrlColumnIndex), newsCursor
							.getString(sourceLogoColumnIndex)));
			newsList.add(news);
		}
		newsCursor.close();

		return newsList;
	}

	/**
	 * Deletes articles that have no category link left, such as those unlinked when getNews
	 * trimmed a category.
	 */
	public void deleteUnusedNews() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DELETE_UNUSED_NEWS);
	}
}

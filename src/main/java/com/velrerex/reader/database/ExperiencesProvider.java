/*
 * Reuses DownloadProvider's URI, MIME and SQL handling for the experiences table, with the account
 * id column as the key that a trailing path segment filters on.
 */
package com.velrerex.reader.database;

import com.velrerex.reader.database.BookProviderMetaData.ExperiencesTableMetaData;

/** book.db 的 experiences 表；content://authority/experiences[/accountId] */
public class ExperiencesProvider extends DownloadProvider {

	public ExperiencesProvider() {
		super(ExperiencesTableMetaData.EXPERIENCES_TABLE_NAME, ExperiencesTableMetaData.EXPERIENCES_ACCOUNTID,
				ExperiencesTableMetaData.DEFAULT_SORT_ORDER, ExperiencesTableMetaData.CONTENT_TYPE,
				ExperiencesTableMetaData.CONTENT_ITEM_TYPE);
	}
}

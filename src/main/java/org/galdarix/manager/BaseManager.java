/*
 * Base class for table managers. Subclasses keep the Application and implement save and list, and
 * they may override removeAll, which here does nothing and returns 0. getSQLiteTemplate(true)
 * gives SQLiteTemplate.getPublicInstance and false gives getInstance.
 */
package org.galdarix.manager;

import android.app.Application;

import java.util.List;

import org.galdarix.db.SQLiteTemplate;

public abstract class BaseManager {
	protected Application application;

	public BaseManager(Application application) {
		super();
		this.application = application;
	}
	public int removeAll(){
		return 0;
	}
	public SQLiteTemplate getSQLiteTemplate(boolean isPublicTemplate) {
		return isPublicTemplate ? SQLiteTemplate
				.getPublicInstance(application) : SQLiteTemplate
				.getInstance(application);
	}

	public abstract Long save(Object object);

	public abstract List<?> list(Object...objects);

}

/*
 * Opens the SQLite database qcfw.db at version 1; when the file is first created, builds two
 * tables, qcfwTab and collectTab, with identical columns: an integer primary key _id and eight
 * untyped columns.
 */
package com.almefen.qcfw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	//数据库名称
	private static final String DB_NAME="qcfw.db";
	//数据库版本
	private static final int DB_VERSION=1;
	
	//数据库表信息
	private static final String CREATE_TABLE_SQL_1=
		"create table qcfwTab ( _id integer primary key ,"
				+ "id,name,address,tel,region,img,lat,lon )";
	
	private static final String CREATE_TABLE_SQL_2 = "create table collectTab ( _id integer primary key ,"
			+ "id,name,address,tel,region,img,lat,lon )";
	
		
	public DatabaseHelper(Context context){
		super(context,DB_NAME,null,DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(CREATE_TABLE_SQL_1);
		db.execSQL(CREATE_TABLE_SQL_2);

	}
	/**
	 * Empty, so raising DB_VERSION would run this but leave existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
}

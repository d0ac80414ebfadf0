/*
 * Stores app data in a local SQLite database named qcfwpiccache. It holds a key/value config
 * table, an image cache of blobs keyed by name, and rows in channel, map and content tables.
 * onCreate and onUpgrade do nothing, so creckCreateTable must run before the config and picture
 * methods, because it is what creates vnews_sysconfig and vnews_piccache. The other tables are
 * only read or written here and have to exist already. Each method opens the database through the
 * helper and runs one query or statement; most of them close the database in finally, so the next
 * call reopens it. Errors are mostly printed and swallowed, so callers see only fallback results
 * such as null, 0 or false.
 */
package com.almefen.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBService extends SQLiteOpenHelper{ 
	
	public DBService(Context context) { 
        // Passing null as the cursor factory gives default cursors. Because onUpgrade is empty,
        // raising the version number here would not alter any existing table.
        super(context, "qcfwpiccache", null, 1); 
     } 
	
	 /**
	  * Left empty: tables are created on demand by creckCreateTable, not when the database file is
	  * first made.
	  */
	 @Override 
     public void onCreate(SQLiteDatabase sqLiteDatabase) { 
      } 

      @Override 
      public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) { 
       } 

       /**
        * Creates vnews_sysconfig (id, item, value) and vnews_piccache (id, name, time, pic) when
        * sqlite_master lists no table of that name, so repeated calls are harmless. An existing
        * table is left as it is even if its columns differ. getConfigItem and getPicCacheByName
        * read by column index, so they depend on the column order set here.
        */
       public  void creckCreateTable()
       { 
         SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
      		  String configTable ="vnews_sysconfig"; 
      		  // This query sits outside the try, so a failure here reaches the caller instead of
      		  // being printed.
      		  Cursor configS=sqLiteDatabase.query("sqlite_master", new String[]{"name"}, "name=?", new String[]{configTable}, null, null, null);
         try
         { 
        	 // A count of 0 means no table with this name exists yet.
        	 if ( configS.getCount()==0) 
	           { 
	             String createSQL="create table "+ configTable+ " (id INTEGER primary key autoincrement,item text, value text )"; 
	             sqLiteDatabase.execSQL(createSQL); 
	           } 
         } 
         catch(Exception e)
         { 
           e.printStackTrace(); 
         } 
         finally
         { 
        	 if (configS !=null)
	       	 { 
        		 configS.close(); 
	       	 } 
         } 
         
         
	         
	             String picTable ="vnews_piccache"; 
	             // The same cursor variable is reused for the second table after the first cursor
	             // was closed in finally.
	             configS=sqLiteDatabase.query("sqlite_master", new String[]{"name"}, "name=?", new String[]{picTable}, null, null, null);
	             try
	             { 
		           if ( configS.getCount()==0) 
		           { 
		             String createSQL="create table "+ picTable+ " (id INTEGER primary key autoincrement,name text, time text, pic BLOB )"; 
		             sqLiteDatabase.execSQL(createSQL); 
		           } 
	             }
	             catch(Exception e)
	             { 
	            	e.printStackTrace(); 
	             } 
	             finally
	             { 
	            	 if (configS !=null)
		       	     { 
	            		 configS.close(); 
		       	     } 
	             } 
	        
        
         // Closing here means the next helper call opens the database again.
         if (sqLiteDatabase !=null)
         { 
           sqLiteDatabase.close(); 
         } 
       } 
       
       /**
        * Always inserts a new row and never checks for an existing name. With duplicates,
        * getPicCacheByName returns the first row the query yields, and updatePicCache overwrites
        * all of them.
        */
       public void  addPicCache(String name,String time, byte[] pic) 
       { 
    	   SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
           
           try { 
              String sql = "insert into vnews_piccache(name,time,pic) values(?,?,?)"; 
              // Binding the byte array through execSQL stores it as a BLOB, while name and time
              // are bound as text.
              Object[] bindArgs = { name,time,pic}; 
              sqLiteDatabase.execSQL(sql, bindArgs); 
           }catch (Exception e){ 
                e.printStackTrace(); 
           } 
           finally
           { 
             if (sqLiteDatabase !=null)
             { 
               sqLiteDatabase.close(); 
             } 
           }        
       } 
        /**
         * Replaces pic on every row with this name and leaves time unchanged. If no row has the
         * name, the update matches nothing and no row is added.
         */
        public void updatePicCache(String name, byte[] pic)
        { 
        	SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	           
            try { 
               String sql = "update  vnews_piccache set pic=? where name=?"; 
               Object[] bindArgs = { pic,name}; 
               sqLiteDatabase.execSQL(sql, bindArgs); 
            }catch (Exception e){ 
                 e.printStackTrace(); 
            } 
            finally
            { 
              if (sqLiteDatabase !=null)
              { 
                sqLiteDatabase.close(); 
              } 
            }         
        } 
        
        /**
         * Returns false only when the delete throws; deleting a name with no rows still returns
         * true.
         */
        public Boolean deletePicCacheByName(String name) 
        { 
        	Boolean result=true; 
        	SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	           
            try { 
               String sql = "delete from vnews_piccache where name=?"; 
               Object[] bindArgs = {name}; 
               sqLiteDatabase.execSQL(sql, bindArgs); 
            }catch (Exception e) { 
                 e.printStackTrace(); 
                 result=false; 
            } 
            finally
            { 
              if (sqLiteDatabase !=null)
              { 
                sqLiteDatabase.close(); 
              } 
            } 
    	   return result; 
       } 
       
	   /**
	    * The result depends only on whether the query yields at least one row, although every
	    * column, including the blob, is fetched. Any error leaves it false.
	    */
	   public boolean hasPicCacheByName(String name) { 
		   	   
		      boolean isHas = false; 
		      SQLiteDatabase sqLiteDatabase = getReadableDatabase(); 
		      // String.valueOf turns a null name into the text "null", so null matches only a row
		      // literally named that.
		      Cursor cursor =sqLiteDatabase.query("vnews_piccache", null, "name=?", 
		      new String[]{String.valueOf(name)}, null, null, null); 	       
		      try { 
		            cursor.moveToFirst(); 
		            // moveToFirst on an empty cursor leaves it after the last row, so this test is
		            // false when nothing matches.
		            if(!cursor.isAfterLast()) 
		            { 
		               
		               isHas=true; 
		            } 
		      }catch (Exception e) { 
		            e.printStackTrace(); 
		      }finally{ 
		          if(cursor != null){ 
		               cursor.close(); 
		          } 
		           
		          if (sqLiteDatabase !=null) {
		                sqLiteDatabase.close(); 
		           } 
		      } 
		      
			    return isHas; 

	   } 
	   
	   
	   /**
	    * Returns the blob of the first matching row, or null when none matches or the read fails.
	    */
	   public byte[] getPicCacheByName(String name) 
	   { 
		   byte[] result=null; 
		      SQLiteDatabase sqLiteDatabase = getReadableDatabase(); 
		      Cursor cursor =sqLiteDatabase.query("vnews_piccache", null, "name=?", 
		      new String[]{String.valueOf(name)}, null, null, null); 
		       
		      try { 
		            cursor.moveToFirst(); 
		            if(!cursor.isAfterLast()) 
		            { 
		               // Index 3 is pic because the query selects all columns and the table was
		               // created as id, name, time, pic.
		               result= cursor.getBlob(3); 
		               cursor.moveToNext(); 
		            } 
		      }catch (Exception e) { 
		            e.printStackTrace(); 
		      }finally{ 
		          if(cursor != null){ 
		               cursor.close(); 
		          } 
		         
		          if (sqLiteDatabase !=null) {
		               sqLiteDatabase.close(); 
		          } 
		      } 
		     
		   return result; 

	  } 
	   
	   /**
	    * Deletes every config row with this key; a null item becomes the text "null" through
	    * String.valueOf.
	    */
	   public void removeConfigItem(String item) 
	     { 
	        SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	        try
	        { 
	        	sqLiteDatabase.delete("vnews_sysconfig", "item=?", new String[]{String.valueOf(item)}); 
	        } 
	       catch(Exception e)
	         { 
	            e.printStackTrace(); 
	         } 
	         finally
	         { 
	            if (sqLiteDatabase !=null)
	            { 
	              sqLiteDatabase.close(); 
	            } 
	         } 
	     }
	   
	   /**
	    * Deleting before inserting makes this replace any earlier value, so through this method a
	    * key ends with a single row. A null value is stored as the text "null", not SQL NULL.
	    */
	   public void addConfigItem(String item, String value) 
	    { 
	    	SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	        try
	        { 
	        	sqLiteDatabase.delete("vnews_sysconfig", "item=?", new String[]{String.valueOf(item)}); 
	        	String addSQL="insert into vnews_sysconfig(item,value) values(?,?)"; 
	        	sqLiteDatabase.execSQL(addSQL, new Object[]{String.valueOf(item), String.valueOf(value)}); 
	        } 
	       catch(Exception e)
	         { 
	            e.printStackTrace(); 
	         } 
	         finally
	         { 
	            if (sqLiteDatabase !=null)
	            { 
	              sqLiteDatabase.close(); 
	            } 
	         } 
	    }
	    /**
	     * Unlike addConfigItem, this only updates. If the key has no row, nothing changes and no
	     * row is added.
	     */
	    public  void modifyConfigItem(String item, String value) 
	    { 
	    	SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	        try
	        { 
	        String modifySQL=" update vnews_sysconfig set value=? where item=?"; 
	        sqLiteDatabase.execSQL(modifySQL, new Object[]{String.valueOf(value), String.valueOf(item)}); 
	        } 
	       catch(Exception e)
	         { 
	            e.printStackTrace(); 
	         } 
	         finally
	         { 
	            if (sqLiteDatabase !=null)
	            { 
	              sqLiteDatabase.close(); 
	            } 
	         } 
	   
	    } 
	    
	    /**
	     * Returns the value of the first row whose item matches, or null if none matches or the
	     * query fails.
	     */
	    public String getConfigItem(String item){
	        String result=null; 
	    	SQLiteDatabase sqLiteDatabase = getReadableDatabase(); 
	      	Cursor cursor =null; 
	    	try{
	      		cursor =sqLiteDatabase.query("vnews_sysconfig", null, "item=?", new String[]{String.valueOf(item)}, null, null, null) ;
	      		cursor.moveToFirst(); 
	            if(!cursor.isAfterLast()) 
	            { 
	               // Index 2 is the value column in the id, item, value layout from
	               // creckCreateTable.
	               result=cursor.getString(2); 
	               cursor.moveToNext(); 
	            } 
	            
	          }catch(Exception ex){
	        	  ex.printStackTrace();
	          }finally{
	        	   if(cursor != null){ 
			           cursor.close(); 
			       } 

			       if (sqLiteDatabase !=null){
			            sqLiteDatabase.close(); 
			       } 
	          }
	    	  return result;
	      }
	    
	    
	    /**
	     * 添加栏目列表条目
	     * @param sectiontype  栏目分类
	     * @param title  条目标题
	     * @param pic   条目图片地址
	     * @param sectionid  条目id
	     * @param type   条目类型
	     * @param time   条目时间
	     */
	     public void addChannelItem(String sectiontype,String title,String pic,String sectionid,String type,String time){
	    	SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	    	try{
	    		String addSQL="insert into vnews_channellistitem(sectiontype,title,pic,sectionid,type,time) values(?,?,?,?,?,?)"; 
	    		// Every argument goes through String.valueOf, so a null is stored as the text
	    		// "null". On failure, the return in catch still lets finally close the database.
	    		sqLiteDatabase.execSQL(addSQL, new Object[]{String.valueOf(sectiontype), String.valueOf(title), String.valueOf(pic), String.valueOf(sectionid), String.valueOf(type), String.valueOf(time)}); 
	    		 
	          }catch(Exception ex){
	        	  ex.printStackTrace();
	        	  return;
	          }finally{
				 if (sqLiteDatabase !=null){
			            sqLiteDatabase.close(); 
			       } 
	          }
	     }
	     
	     /**
	      * Reads column index 5 of the first row whose id matches and returns it as an int. It
	      * returns 0 when no row matches or the read fails.
	      */
	     public int getChannelType(String id)
	     { 
	    	 SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
	      	 Cursor cursor =sqLiteDatabase.query("vnews_channellistitem", null, "id=?", new String[]{String.valueOf(id)}, null, null, null) ;
	      	 try{
	      			       
	            cursor.moveToFirst(); 
	            if(!cursor.isAfterLast()) 
	            { 	               
	               // Returning from inside try still runs finally, so the cursor and database are
	               // closed before the value reaches the caller.
	               return cursor.getInt(5); 
	            } 
	            
	          }catch(Exception ex){
	        	  ex.printStackTrace();
	          }finally{
	        	   if(cursor != null){ 
			           cursor.close(); 
			       } 

			       if (sqLiteDatabase !=null){
			            sqLiteDatabase.close(); 
			       } 
	          }
		        	  return 0; 
	     } 
	     
     /**
      * Does the same lookup as getChannelType but matches on sectionid; if several rows share a
      * sectionid, only the first row's column 5 is returned.
      */
     public int getChannelTypeBySectionid(String sectionid)
     { 
    	 SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
      	 Cursor cursor =sqLiteDatabase.query("vnews_channellistitem", null, "sectionid=?", new String[]{String.valueOf(sectionid)}, null, null, null) ;
      	 try{
      			       
            cursor.moveToFirst(); 
            if(!cursor.isAfterLast()) 
            { 	               
               return cursor.getInt(5); 
            } 
            
          }catch(Exception ex){
        	  ex.printStackTrace();
          }finally{
        	   if(cursor != null){ 
		           cursor.close(); 
		       } 

		       if (sqLiteDatabase !=null){
		            sqLiteDatabase.close(); 
		       } 
          }
	        	  return 0; 
     } 
	     
	     
	     /**
	      * 清除栏目分类和栏目列表项
	      */
	     public void removeAllChannel()
	     { 
		      // Declared null and assigned inside try, so a failure while opening is also caught,
		      // and finally skips close when nothing was opened.
		      SQLiteDatabase sqLiteDatabase =null; 
		     
		        try
		        { 
		        	sqLiteDatabase=getWritableDatabase(); 
		        	// The two tables are emptied by separate deletes; if the first throws, the
		        	// second does not run.
		        	sqLiteDatabase.delete("vnews_channeltype", null, null); 
		        	sqLiteDatabase.delete("vnews_channellistitem", null, null); 
		        } 
		       catch(Exception e){ 
		            e.printStackTrace(); 
		         } 
		         finally{ 
		            if (sqLiteDatabase !=null){ 
		              sqLiteDatabase.close(); 
		            } 
		         } 
		     } 
	     
	     
	     /**
	      * Deletes every row of vnews_map. The return in catch still runs finally before leaving.
	      */
	     public void removeMap()
	     { 
		    	
		       SQLiteDatabase sqLiteDatabase =null; 
		        try
		        { 
		        	sqLiteDatabase=getWritableDatabase(); 
		        	sqLiteDatabase.delete("vnews_map", null, null); 
		        } 
		       catch(Exception e){ 
		            e.printStackTrace(); 
		            return; 
		         } 
		         finally{ 
		            if (sqLiteDatabase !=null){ 
		              sqLiteDatabase.close(); 
		            } 
		         } 
		     } 
	
	     /**
	      * 插入订报项
	      */
	     public void insertMapItem(String id,String sectionid,String type,String pic,String name){
		       // Adds one row to vnews_map with the given values bound as text. followNo is not
		       // part of this insert; updateMapItem sets it per sectionid.
		       SQLiteDatabase sqLiteDatabase =getWritableDatabase(); 
		        try{ 
		        	String insertSQL="insert into vnews_map(id,sectionid,type,pic,name) values(?,?,?,?,?)"; 
		        	sqLiteDatabase.execSQL(insertSQL, new Object[]{String.valueOf(id), String.valueOf(sectionid), String.valueOf(type), String.valueOf(pic), String.valueOf(name)}); 
		        } 
		       catch(Exception e){ 
		            e.printStackTrace(); 
		            return; 
		         } 
		         finally{ 
		            if (sqLiteDatabase !=null){ 
		              sqLiteDatabase.close(); 
		            } 
		         } 
		     
	     }
	     
	     public void updateMapItem(String sectionid,String followNo){
		       SQLiteDatabase sqLiteDatabase =null; 
		        try{ 
		    	sqLiteDatabase=getWritableDatabase(); 
		    	// Sets followNo on all rows with the given sectionid.
		    	String updateSQL="update vnews_map set followNo =? where sectionid=?"; 
		    	// Writes the SQL text, not the bound values, to standard output.
		    	System.out.println(updateSQL); 
		    	sqLiteDatabase.execSQL(updateSQL, new Object[]{String.valueOf(followNo), String.valueOf(sectionid)}); 
		        } 
		       catch(Exception e){ 
		            e.printStackTrace(); 
		         } 
		         finally{ 
		            if (sqLiteDatabase !=null){ 
		              sqLiteDatabase.close(); 
		            } 
		         } 
		     
	     }
	     
	     /**
	      * Deletes the vnews_map rows for one sectionid. There is no try here, so an exception
	      * reaches the caller.
	      */
	     public void removeMapItem(String sectionid){
		        SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
		       
		        sqLiteDatabase.delete("vnews_map", "sectionid=?", new String[]{String.valueOf(sectionid)}); 
		     
	    }
	     
	     /**
	      * This overload takes no argument and deletes every row of vnews_map, like removeMap but
	      * without catching errors.
	      */
	     public void removeMapItem(){
		        SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
		        
		        sqLiteDatabase.delete("vnews_map", null, null); 
		     
	     }
	     
	    
	     /**
	      * Empties vnews_content, and any exception reaches the caller.
	      */
	     public void clearContentItem()
	     { 
		        SQLiteDatabase sqLiteDatabase = getWritableDatabase(); 
		        
		        sqLiteDatabase.delete("vnews_content", null, null); 
		     
	     }
	     
	     
	}

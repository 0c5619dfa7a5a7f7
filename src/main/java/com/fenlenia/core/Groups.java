package com.fenlenia.core;

import com.zapatec.db.DBSelect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Groups {
	
	public static String getLevelName(Connection connection, int level) throws Exception{
			
		String nameOfLevel = "ERROR: No such Level"; 
			
		String levelName=
		"select name from bloki_access where level = ? limit 1";		
					
		PreparedStatement lns =
			connection.prepareStatement(levelName);		
		
		lns.setInt(1, level);		
		
		ResultSet rs = lns.executeQuery();
		// FIXME assert rs.next()
		while (rs.next())  {
		  nameOfLevel = rs.getString("name");		  
		}
		lns.close();
		
		return nameOfLevel;
	}
	
	/** see what level access blokiname user is a member of. Returns the sum of the levels.
	 * Throws if the sum is null, i.e. the user is not in any group of the bloki.
	 * */
	public static int getUserLevel(Connection connection, String username, String bloki_name) throws Exception{
		int acl=0;
		String ulquery=
"select sum(l.level)::integer " + 
"from zp_group_member m, bloki_level l " +
"where m.group_name like ? " +
"and m.name in (?) " +
"and trim(leading '.' from (trim(leading ? from m.group_name))) = l.name" 
;		
			
		DBSelect select=new DBSelect(connection, ulquery, bloki_name + ".%", username, bloki_name);
		Integer accessLevel;
		if(select.getRow()) {
			accessLevel = (Integer)(select.singleRow[0]);
			acl=accessLevel.intValue();
		}		
		
		return acl;
	}
	
	/** sets user level
	 * will first remove all levels from the user. Then will add suitable levels for those levels smaller or equal level 
	 * 
	 * */
	public static boolean setUserLevel(Connection connection, String username, String bloki_name, int level) throws Exception {
		boolean isSuccess=false;
		if(username.equals(bloki_name))
			// the owner's level is not changed.
			return isSuccess;
		// dont assume user had autocommit
		boolean oldState=connection.getAutoCommit();
		try {
			if(oldState)
				connection.setAutoCommit(false);
			String deleteStatement="delete from zp_group_member where group_name like (?) and name in (?)";
			PreparedStatement pstmt=connection.prepareStatement(deleteStatement);
			pstmt.setString(1,bloki_name + ".%" );
			pstmt.setString(2,username);
			pstmt.executeUpdate();
			pstmt.close();
			
			String getInsertGroups="select name from bloki_level where level <= ?";
			PreparedStatement gigs=connection.prepareStatement(getInsertGroups);
			gigs.setInt(1,level);
			// FIXME assert rs.next
			ResultSet rs=gigs.executeQuery();
			while(rs.next()) {
				String gname=rs.getString("name");
				String gInsert="insert into zp_group_member (name, group_name) values (?, ?)";
				PreparedStatement igs=connection.prepareStatement(gInsert);
				igs.setString(1, username);
				igs.setString(2,bloki_name + "." + gname );
				igs.executeUpdate();
				igs.close();
			}
			gigs.close();
			
			if(oldState)
				connection.commit();
			isSuccess=true;
		} catch (Exception E) {
			if(oldState)
				connection.rollback();
			isSuccess=false;
		} finally {
			if(oldState)
				connection.setAutoCommit(oldState);
		}
		return isSuccess;
	}
}

/*
 * Looks up score-line records in the ProYearScoreLine collection of the ProvinceDB MongoDB
 * database. The constructor opens the connection, and both queries then share it through the
 * collection field. Each query builds an equality filter and runs it. It then pulls fields out of
 * each returned document's string form with regular expressions, rather than reading document
 * keys. The four string fields are touched only by their setters and getters, and the queries take
 * their criteria as parameters instead.
 */
package service;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.Mongo;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProInfoSearch {
	private Mongo mongoClient;
	private DB ProDataBase;
	private DBCollection collection;
	private String WenLi = "";
	private String Province="";
	private String PiCi = "";
	private String Year="";
	ProInfoSearch(String ip,int port)  
	 {  
	  setConnection(ip,port);
	 }
	public void setConnection(String ip,int port)
	{
		try {
			mongoClient = new Mongo( ip,port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		 // access database:
	    ProDataBase = mongoClient.getDB("ProvinceDB");
	    collection = ProDataBase.getCollection("ProYearScoreLine");
	}
	public void setWenLi(String wenli)
	{
		WenLi = wenli;
	}
	public void setProvince(String province)
	{
		Province = province;
	}
	public void setPiCi(String pici)
	{
		PiCi = pici;
	}
	public void setYear(String year)
	{
		Year = year;
	}
	public String getWenLi()
	{
		return WenLi;
	}
	public String getProvince()
	{
		return Province;
	}
	public String getPiCi()
	{
		return PiCi;
	}
	public String getYear()
	{
		return Year;
	}
	/**
	 * Filters on all four fields and reads only the first document returned. It gives "NotFind"
	 * both when nothing matches and when that document's text has no quoted ScoreLine.
	 */
	public String getScoreLine_specific(String province,String wenli,String pici,String year)
	{
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.put("Province", province);
		searchQuery.put("WenLi", wenli);
		searchQuery.put("PiCi", pici);
		searchQuery.put("Year", year);
		DBCursor cursor = collection.find(searchQuery);
		String data;
		Matcher match;
		if(cursor.hasNext()==true) 
		{
			data = cursor.next().toString();
			cursor.close();
			// The pattern relies on the document text having the form "Key" : "value", and the
			// lazy group stops at the first closing quote.
			match = Pattern.compile("\"ScoreLine\" : \"(.*?)\"").matcher(data);
			if(match.find()==true)
			{
				return match.group(1);
			}
			else
				return "NotFind";
		}
		else
			return "NotFind";
	}
	public ArrayList<String> getScoreLine_byLimit(String province,String wenli,String upper_limit,String lower_limit)
	{
		String info ,data;
		Matcher year_match,score_match,pici_match;
		ArrayList<String> information = new ArrayList<String>();
		// The limits are parsed as ints. For example, lower 500 and upper 400 returns a
		// one-element list holding this message instead of results.
		if(Integer.parseInt(lower_limit)>Integer.parseInt(upper_limit))
		{
			information.add("Wrong,lower_limit should lower than upper_limit");
			return information;
		}
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.put("Province", province);
		searchQuery.put("WenLi", wenli);
		DBCursor cursor = collection.find(searchQuery);
		if(cursor.hasNext()==true)
		{
			do{
				// Each entry takes the form &Year&&ScoreLine&&PiCi&, with year first.
				info = "&";
				data = cursor.next().toString();
				// ScoreLine is stored as text, so it is compared with the limits here, as a number.
				// Both bounds are exclusive, so a ScoreLine equal to either limit is left out. The
				// match is kept for the entry below.
				score_match = Pattern.compile("\"ScoreLine\" : \"(\\d+)\"").matcher(data);
				// Because the pattern accepts digits only, a ScoreLine containing any other
				// character is skipped rather than compared.
				if(score_match.find()==false || Integer.parseInt(score_match.group(1))<=Integer.parseInt(lower_limit)
						|| Integer.parseInt(score_match.group(1))>=Integer.parseInt(upper_limit))
					continue;
				year_match = Pattern.compile("\"Year\" : \"(.*?)\"").matcher(data);
				if(year_match.find()==true)
					info+=year_match.group(1)+"&&";
				else
				{
					// A matching document without a Year discards the entries collected so far,
					// and the list returns only this message.
					information.add("Wrong,year not find");
					cursor.close();
					return information;
				}
				info+=score_match.group(1)+"&&";
				pici_match = Pattern.compile("\"PiCi\" : \"(.*?)\"").matcher(data);
				if(pici_match.find()==true)
					info+=pici_match.group(1)+"&";
				else
				{
					information.add("Wrong,pici not find");
					cursor.close();
					return information;
				}
				information.add(info);
			}while(cursor.hasNext());
			return information;
		}
		else
		{
			return information;
		}
	}
}

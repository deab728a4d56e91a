/*
 * Holds an item's id, parent id, row id and two nullable sync-state numbers.
 */
package dk.melvania.dme.email;

public class SearchData {
	public String id = "";
	public String parentId = "";
	public long rowId;
	public Integer syncState;
	public Integer syncStateIgnored;
	
	public SearchData(String id) { 
		this.id = id; 
	}
	
	public SearchData() { }
}

package dk.melvania.dme.data;

/**
 * A simple collection for operation to me passed to the server, example:
 * <pre>
 * {@code
 * 
 * <method>
 *   <request>
 *     <hmailbox>
 *       <action>
 *         <read_folder>notimplemented</read_folder>
 *       </action>
 *       <delete>
 *         <email_sync>
 *           <timestamp>0</timestamp>
 *           <tag>tag</tag>
 *         </email_sync>
 *       </delete>
 *       <create>
 *         <email_sync>
 *           <timestamp>0</timestamp>
 *           <tag>tag</tag>
 *         </email_sync>
 *       </create>
 *       <update>
 *         <email_sync>
 *           <timestamp>0</timestamp>
 *           <tag>tag</tag>
 *         </email_sync>
 *       </update>
 *     </hmailbox>
 *   </request>
 * </method>
 * 
 * }
 * </pre>
 * 
 * @see DmeItemCollection
 *
 */
public class DmeItemCollectionSimple {
	/**
	 * Used to parse extra response commands back from the server
	 */
	public ServerExtraCommands serverExtraCommands = new ServerExtraCommands();
	
	/**
	 * Plain counters for the delete, create and update sections. The no-argument constructor
	 * leaves all three at 0.
	 */
	public int delete;
	public int create;
	public int update;
	
	public DmeItemCollectionSimple() {}
	
	public DmeItemCollectionSimple(int delete, int create, int update) {
		super();
		
		this.delete = delete;
		this.create = create;
		this.update = update;
	}
}

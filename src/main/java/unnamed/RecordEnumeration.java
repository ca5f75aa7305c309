package unnamed;

/**
 * Walks record ids of a store; nextRecordId throws once hasNextElement is false.
 */
public interface RecordEnumeration {
	
	/**
	 * Returns the recordId of the next record in this enumeration.
	 * 
	 * @return		recordId of the next record
	 * @exception   InvalidRecordIdException    If there is no next
	 * matching record
	 **/
    public int nextRecordId() throws InvalidRecordIdException;
    
	
	/**
	 * Return true if more elements exist in this enumeration
	 * 
	 * @return      true if more elements exist
	 */
    public boolean hasNextElement();
    
    /**
     * Ends use of this enumeration.
     */
    public void destroy();
}

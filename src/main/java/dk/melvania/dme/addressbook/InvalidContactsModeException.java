/*
 * A DmeException raised by AddressbookRouter operations given an unknown contacts view mode. The
 * constructor without arguments uses a fixed default message, and both constructors log through
 * this class's logger.
 */
package dk.melvania.dme.addressbook;

import dk.melvania.dme.exceptions.DmeException;

import java.util.logging.Logger;

public class InvalidContactsModeException extends DmeException{

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(InvalidContactsModeException.class.getSimpleName());
	private static final String MESSAGE = "Used an invalid Contact View mode.";
	
	public InvalidContactsModeException(String Message){
		super(Message, null, logger);
	}
	
	public InvalidContactsModeException(){
		super(MESSAGE, null, logger);
	}
}

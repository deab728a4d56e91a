/*
 * Holds one row for a native contact child table: a type, an optional kind, a value and an
 * optional extra column name and value. For organization rows it holds an Addressbook instead,
 * whose company and title are written.
 */
package dk.melvania.dme.android.addressbook15;

import dk.melvania.dme.addressbook.Addressbook;

public class AddressbookNativeMapper {
    public int type;
    /**
     * A kind of 0 counts as unset and is not written.
     */
    public int kind;
    public String value;
    /**
     * If this is empty, valueAux is not written.
     */
    public String columnNameAux;
    public String valueAux;
    private Addressbook addressBook;

    public AddressbookNativeMapper() {
        super();
    }

    public AddressbookNativeMapper(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public AddressbookNativeMapper(int type, int kind, String value) {
        this.type = type;
        this.kind = kind;
        this.value = value;
    }

    public AddressbookNativeMapper(int type, Addressbook value) {
        this.type = type;
        this.addressBook = value;
    }

    public Addressbook getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(Addressbook addressBook) {
        this.addressBook = addressBook;
    }
}

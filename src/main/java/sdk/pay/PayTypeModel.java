/*
 * A mutable holder of one pay type's id, name and contact way; it offers only setters, with no
 * getters.
 */
package sdk.pay;

public class PayTypeModel {
    private String typeid;
    private String typename;
    private String contactWay;

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public void setContactWay(String contactWay) {
        this.contactWay = contactWay;
    }
}

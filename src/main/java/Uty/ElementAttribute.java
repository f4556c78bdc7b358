package Uty;

import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;

/**
 * The attributes of one element of a parsed page: whether it carries a name, and its value.
 */
public class ElementAttribute {
    private Attributes attributi;

    public ElementAttribute(Element elemento) {
        this.attributi=elemento.getAttributes();
                                              }

    public boolean contains(String nome){
        return attributi!=null && attributi.get(nome)!=null;
                                        }

    /**
     * The value as written in the page, or null when the element does not carry the attribute.
     */
    public String getattr(String nome){
        if (!contains(nome)) return null;
        return attributi.getValue(nome);
                                      }
}

/*
 * JAXB binding for the TPgtoVinc XML type, which holds a repeated list of gPgto payment entries.
 * Field-level access means JAXB reads and writes the fields directly rather than going through the
 * accessors. Each nested GPgto carries three child elements in a fixed order plus two attributes,
 * nPag and idTransacao, and has plain getters and setters with no checks.
 */
package br.com.eldenor.nfe.schemas;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPgtoVinc", propOrder = {
    "gPgto"
})
public class TPgtoVinc
{
    // Each list entry maps to one repeated gPgto element named after the field; the field stays
    // null until the getter or unmarshalling creates it.
    @XmlElement(required = true)
    protected List<TPgtoVinc.GPgto> gPgto;

    // Creates the list on first call so callers never receive null, and returns the live list
    // itself; there is no setter, so entries are added by mutating this list.
    public List<TPgtoVinc.GPgto> getGPgto()
    {
        if (this.gPgto == null)
        {
            this.gPgto = new ArrayList<TPgtoVinc.GPgto>();
        }
        return this.gPgto;
    }

    // The empty type name makes this an anonymous nested type, and propOrder fixes child order as
    // tpMeioPgto, CNPJReceb, CNPJBasePSP.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "tpMeioPgto",
            "cnpjReceb",
            "cnpjBasePSP"
    })
    public static class GPgto
    {

        @XmlElement(required = true)
        protected String tpMeioPgto;
        @XmlElement(name = "CNPJReceb", required = true)
        protected String cnpjReceb;
        @XmlElement(name = "CNPJBasePSP", required = true)
        protected String cnpjBasePSP;
        // nPag and idTransacao are written as attributes of the gPgto element, not as child
        // elements.
        @XmlAttribute(name = "nPag", required = true)
        protected String nPag;
        @XmlAttribute(name = "idTransacao", required = true)
        protected String idTransacao;

        public String getTpMeioPgto()
        {
            return this.tpMeioPgto;
        }

        public void setTpMeioPgto(String value)
        {
            this.tpMeioPgto =value ;
        }

        public String getCNPJReceb()
        {
            return this.cnpjReceb;
        }

        public void setCNPJReceb(String value)
        {
            this.cnpjReceb =value;
        }

        public String getCNPJBasePSP()
        {
            return this.cnpjBasePSP;
        }

        public void setCNPJBasePSP(String value)
        {
            this.cnpjBasePSP =value;
        }

        public String getNPag()
        {
            return this.nPag;
        }

        public void setNPag(String value)
        {
            this.nPag =value ;
        }

        public String getIdTransacao()
        {
            return this.idTransacao;
        }
        public void setIdTransacao(String value)
        {
            this.idTransacao =value;
        }
    }
}

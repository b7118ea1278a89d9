/*
 * JAXB binding for the TEventoPgto XML type, a single payment record with the same three child
 * elements in the same fixed order as each TPgtoVinc entry. It carries only idTransacao as an
 * attribute, without nPag. Accessors just get and set the fields, with no validation.
 */
package br.com.eldenor.nfe.schemas_eventos;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEventoPgto", propOrder = {
        "tpMeioPgto",
        "cnpjReceb",
        "cnpjBasePSP"
})
public class TEventoPgto
{

    @XmlElement(required = true)
    protected String tpMeioPgto;
    // The XML names use uppercase CNPJ while the Java fields are camel case, so the explicit name
    // keeps the two matched.
    @XmlElement(name = "CNPJReceb", required = true)
    protected String cnpjReceb;
    @XmlElement(name = "CNPJBasePSP", required = true)
    protected String cnpjBasePSP;
    // Serialized as an attribute of the element rather than as a child.
    @XmlAttribute(name = "idTransacao", required = true)
    protected String idTransacao;

    public String getTpMeioPgto()
    {
        return tpMeioPgto;
    }

    public void setTpMeioPgto(String value)
    {
        this.tpMeioPgto = value;
    }

    public String getCNPJReceb()
    {
        return cnpjReceb;
    }

    public void setCNPJReceb(String value)
    {
        this.cnpjReceb = value;
    }

    public String getCNPJBasePSP()
    {
        return cnpjBasePSP;
    }

    public void setCNPJBasePSP(String value)
    {
        this.cnpjBasePSP = value;
    }

    public String getIdTransacao()
    {
        return idTransacao;
    }

    public void setIdTransacao(String value)
    {
        this.idTransacao = value;
    }
}

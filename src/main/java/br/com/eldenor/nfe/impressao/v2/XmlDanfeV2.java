package br.com.eldenor.nfe.impressao.v2;

import br.com.eldenor.nfe.exception.DanfeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML da NF-e já lido, com raiz {@code nfeProc} ou {@code NFe}. Os elementos são
 * localizados pelo nome local, sem olhar o namespace.
 */
public final class XmlDanfeV2 {

    private final Element nfe;
    private final Element protNFe;

    public XmlDanfeV2(final String xml) {
        final Element raiz;
        try {
            final DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setNamespaceAware(true);
            raiz = fabrica.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (final ParserConfigurationException | SAXException | IOException erro) {
            throw new DanfeException("Erro ao ler o XML da NF-e", erro);
        }
        this.nfe = "NFe".equals(raiz.getLocalName()) ? raiz : filho(raiz, "NFe");
        this.protNFe = filho(raiz, "protNFe");
    }

    /** Grupo {@code NFe/infNFe}, ou null. */
    public Element getInfNFe() {
        return filho(nfe, "infNFe");
    }

    /** Grupo {@code NFe/infNFeSupl}, ou null. */
    public Element getInfNFeSupl() {
        return filho(nfe, "infNFeSupl");
    }

    /** Grupo {@code protNFe/infProt}, ou null (NF-e sem protocolo). */
    public Element getInfProt() {
        return filho(protNFe, "infProt");
    }

    /** Primeiro filho direto com o nome local informado, ou null. */
    public static Element filho(final Element pai, final String nome) {
        final List<Element> filhos = filhos(pai, nome);
        return filhos.isEmpty() ? null : filhos.get(0);
    }

    /** Filhos diretos com o nome local informado, na ordem do documento. */
    public static List<Element> filhos(final Element pai, final String nome) {
        final List<Element> filhos = new ArrayList<>();
        for (Node no = pai == null ? null : pai.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (no instanceof Element && nome.equals(no.getLocalName())) {
                filhos.add((Element) no);
            }
        }
        return filhos;
    }
}

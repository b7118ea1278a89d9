/*
 * Builds a DanfeV2DTO from an already parsed XmlDanfeV2 by flattening each NF-e group into a map
 * from leaf local name to text. Subgroups are flattened into the same map, and the first value
 * wins when a name repeats. ler fills the fixed groups from infNFe, total, the protocol and the
 * supplement, then adds one fresh map per cobr/dup and per det, and finally derives the access
 * key. A missing group arrives as null and just leaves its map empty, because folhas and
 * XmlDanfeV2.filho/filhos treat a null parent as having no children.
 */
package br.com.eldenor.nfe.impressao.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lê o XML da NF-e para o {@link DanfeV2DTO}: cada grupo vira um mapa com o texto
 * de todas as folhas abaixo dele, pelo nome local, na ordem do documento.
 */
public final class LeitorDanfeV2 {

    /**
     * Stripped from the infNFe Id to get the key, e.g. "NFe3526…" gives "3526…".
     */
    private static final String PREFIXO_ID = "NFe";

    private LeitorDanfeV2() {
    }

    /**
     * The DTO's getter maps and lists are filled in place, so the order of the folhas calls does
     * not matter between groups.
     */
    public static DanfeV2DTO ler(final XmlDanfeV2 xml) {
        final DanfeV2DTO danfe = new DanfeV2DTO();
        final Element infNFe = xml.getInfNFe();
        // When total is absent, filho(null, …) returns null and the four total maps below stay
        // empty.
        final Element total = XmlDanfeV2.filho(infNFe, "total");

        folhas(XmlDanfeV2.filho(infNFe, "ide"), danfe.getIde());
        folhas(XmlDanfeV2.filho(infNFe, "emit"), danfe.getEmit());
        folhas(XmlDanfeV2.filho(infNFe, "dest"), danfe.getDest());
        // Null for an NF-e without protocol, so prot stays empty; the key fallback below then
        // finds no chNFe.
        folhas(xml.getInfProt(), danfe.getProt());
        folhas(XmlDanfeV2.filho(total, "ICMSTot"), danfe.getIcmsTot());
        folhas(XmlDanfeV2.filho(total, "IBSCBSTot"), danfe.getIbsCbsTot());
        folhas(XmlDanfeV2.filho(total, "ISTot"), danfe.getIsTot());
        folhas(XmlDanfeV2.filho(total, "ISSQNtot"), danfe.getIssqnTot());
        folhas(XmlDanfeV2.filho(infNFe, "transp"), danfe.getTransp());
        folhas(XmlDanfeV2.filho(infNFe, "infAdic"), danfe.getInfAdic());
        folhas(xml.getInfNFeSupl(), danfe.getSupl());

        // filhos of a null cobr is an empty list, so a note without billing has no duplicatas.
        // Each dup gets its own map so installments never merge.
        for (final Element dup : XmlDanfeV2.filhos(XmlDanfeV2.filho(infNFe, "cobr"), "dup")) {
            danfe.getDuplicatas().add(folhas(dup, new LinkedHashMap<String, String>()));
        }
        for (final Element det : XmlDanfeV2.filhos(infNFe, "det")) {
            danfe.getItens().add(folhas(det, new LinkedHashMap<String, String>()));
        }

        // Id "NFeX" gives "X". A missing attribute reads as "" and falls back to the protocol's
        // chNFe, which is null without a protocol. Any other Id is kept whole.
        final String id = infNFe == null ? "" : infNFe.getAttribute("Id");
        danfe.setChave(id.startsWith(PREFIXO_ID) ? id.substring(PREFIXO_ID.length())
                : id.isEmpty() ? danfe.getProt().get("chNFe") : id);
        return danfe;
    }

    /** Copia as folhas do grupo (e dos subgrupos) para o mapa; o primeiro nome repetido fica. */
    private static Map<String, String> folhas(final Element grupo, final Map<String, String> mapa) {
        // A null group skips the loop and returns the map unchanged.
        for (Node no = grupo == null ? null : grupo.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (!(no instanceof Element)) {
                continue;
            }
            // Nested groups share the map, so with putIfAbsent the earliest leaf in document order
            // wins, e.g. the ICMS CST over later CSTs.
            if (temFilhoElemento(no)) {
                folhas((Element) no, mapa);
            } else {
                mapa.putIfAbsent(no.getLocalName(), no.getTextContent());
            }
        }
        return mapa;
    }

    /**
     * Only element children make a group; whitespace text nodes alone leave it a leaf.
     */
    private static boolean temFilhoElemento(final Node no) {
        for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho instanceof Element) {
                return true;
            }
        }
        return false;
    }
}

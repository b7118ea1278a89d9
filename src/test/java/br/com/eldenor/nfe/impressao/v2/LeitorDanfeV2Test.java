/*
 * Checks that XmlDanfeV2 plus LeitorDanfeV2 read the shared test NF-e into the DTO's group maps,
 * duplicatas and items. It checks three ways of getting the key: from the Id in a full nfeProc,
 * from the Id of a bare namespaced NFe without protocol, and from the protocol's chNFe when Id is
 * removed. It also checks that malformed XML becomes DanfeException. xmlTeste reads a path
 * relative to the working directory, so the tests must run from the project root.
 */
package br.com.eldenor.nfe.impressao.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.eldenor.nfe.exception.DanfeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LeitorDanfeV2Test {

    /**
     * Also equals the Id attribute without its "NFe" prefix, which the second test uses to remove
     * the Id.
     */
    static final String CHAVE = "35260512345678000195550010000012341123456780";

    /** NF-e de teste (nfeProc com protocolo), compartilhada pelos testes. */
    static String xmlTeste() throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/nfe-teste.xml")), StandardCharsets.UTF_8);
    }

    @Test
    void leGruposDoNfeProc() throws IOException {
        final DanfeV2DTO danfe = LeitorDanfeV2.ler(new XmlDanfeV2(xmlTeste()));

        assertEquals(CHAVE, danfe.getChave());
        assertEquals("VENDA DE MERCADORIA", danfe.getIde().get("natOp"));
        assertEquals("SAO PAULO", danfe.getEmit().get("xMun"));
        assertEquals("12345678909", danfe.getDest().get("CPF"));
        assertEquals("135260000012345", danfe.getProt().get("nProt"));
        assertEquals("1234.56", danfe.getIcmsTot().get("vNF"));
        assertEquals("12.34", danfe.getIbsCbsTot().get("vIBSMono"));
        assertEquals("5.00", danfe.getIsTot().get("vIS"));
        // The test XML has no ISSQNtot, so the map is empty rather than null.
        assertTrue(danfe.getIssqnTot().isEmpty());
        assertEquals("TRANSPORTES RAPIDOS SA", danfe.getTransp().get("xNome"));
        // pesoB sits inside vol under transp, so this shows that nested groups are flattened into
        // one map.
        assertEquals("11.25", danfe.getTransp().get("pesoB"));
        assertEquals("PEDIDO 9876 - ENTREGA EM HORARIO COMERCIAL", danfe.getInfAdic().get("infCpl"));
        assertTrue(danfe.getSupl().get("qrCode").startsWith("https://"));

        // Four dup groups; index 1 is the second installment.
        assertEquals(4, danfe.getDuplicatas().size());
        assertEquals("2026-07-10", danfe.getDuplicatas().get(1).get("dVenc"));
        assertEquals(2, danfe.getItens().size());
        final Map<String, String> item = danfe.getItens().get(0);
        // CST do ICMS vem antes do CST do IPI e do IBS/CBS: o primeiro fica.
        assertEquals("00", item.get("CST"));
        assertEquals("PARAFUSO SEXTAVADO", item.get("xProd"));
        assertEquals("LOTE 42", danfe.getItens().get(1).get("infAdProd"));
        // competApur comes from a group nested deep inside the second det.
        assertEquals("2026-05", danfe.getItens().get(1).get("competApur"));
    }

    @Test
    void leNFeSemProtocoloEChaveDoProtocolo() throws IOException {
        final String xml = xmlTeste();
        // Cuts the NFe element (6 is the length of "</NFe>") out of nfeProc and adds a default
        // namespace, checking that an NFe root is accepted and that lookup by local name ignores
        // the namespace.
        final String nfe = xml.substring(xml.indexOf("<NFe>"), xml.indexOf("</NFe>") + 6)
                .replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        final DanfeV2DTO semProtocolo = LeitorDanfeV2.ler(new XmlDanfeV2(nfe));
        assertEquals(CHAVE, semProtocolo.getChave());
        // Without protNFe the protocol map is empty, yet the key still comes from the Id.
        assertTrue(semProtocolo.getProt().isEmpty());
        assertEquals("FERRAGENS ELDENOR LTDA", semProtocolo.getEmit().get("xNome"));

        // With no Id, the key can only come from chNFe in the protocol.
        final String semId = xml.replace("Id=\"NFe" + CHAVE + "\"", "");
        assertEquals(CHAVE, LeitorDanfeV2.ler(new XmlDanfeV2(semId)).getChave());
    }

    @Test
    void xmlInvalidoDaDanfeException() {
        // Unclosed tags make the parser fail, and the failure is wrapped.
        assertThrows(DanfeException.class, () -> new XmlDanfeV2("<nfeProc><NFe>"));
    }
}

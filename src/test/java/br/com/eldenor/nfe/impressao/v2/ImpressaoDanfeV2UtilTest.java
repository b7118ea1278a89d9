/*
 * Drives ImpressaoDanfeV2Util end to end on the shared test NF-e. It covers HTML with formatted
 * values, sheet orientation, the conditional transport block, file templates, HTML and PDF output
 * files, the PDF position of the additional-data box, PostScript printing and the default setup
 * with logo. Each test starts from a DTO holding only the XML, then changes one option and renders
 * again, so each setting is checked by the difference in output. Every failure path is expected to
 * surface as DanfeException.
 */
package br.com.eldenor.nfe.impressao.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.eldenor.nfe.exception.DanfeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpressaoDanfeV2UtilTest {

    /**
     * JUnit gives each test a fresh temporary directory for templates and outputs and removes it
     * afterwards.
     */
    @TempDir
    Path pasta;

    /**
     * Every other field keeps its default: the receipt stub is shown and orientation follows
     * tpImp, which the tests rely on.
     */
    private static ImpressaoDanfeV2DTO impressao(final String xml) {
        final ImpressaoDanfeV2DTO impressao = new ImpressaoDanfeV2DTO();
        impressao.setXml(xml);
        return impressao;
    }

    @Test
    void htmlComValoresFormatadosECanhoto() throws IOException {
        final ImpressaoDanfeV2DTO impressao = impressao(LeitorDanfeV2Test.xmlTeste());
        // The regime text comes from this parameter, not from the XML, and is expected verbatim in
        // the HTML.
        impressao.getParametros().put(ImpressaoDanfeV2Util.PARAM_TIPO_REGIME_APURACAO, "REGIME REGULAR");
        final String html = ImpressaoDanfeV2Util.gerarHtml(impressao);

        // The 44-digit key is printed in eleven groups of four.
        assertTrue(html.contains("3526 0512 3456 7800 0195 5500 1000 0012 3411 2345 6780"));
        assertTrue(html.contains("12.345.678/0001-95"));
        assertTrue(html.contains("123.456.789-09"));
        // The vNF of 1234.56 is rendered with a dot for thousands and a comma for decimals.
        assertTrue(html.contains("1.234,56"));
        assertTrue(html.contains("OLEO DIESEL S10"));
        assertTrue(html.contains("Retenção monofásica IBS 1,00 CBS 1,00 - Ajuste de competência 05/2026"));
        assertTrue(html.contains("N\u00ba 000.001.234"));
        assertTrue(html.contains("10/05/2026 09:16:30"));
        assertTrue(html.contains("REGIME REGULAR"));
        assertTrue(html.contains("SEM VALOR FISCAL"));
        assertTrue(html.contains("TRANSPORTES RAPIDOS SA"));
        assertTrue(html.contains("RECEBEMOS DE"));
        // The test XML has tpImp 1, so automatic orientation gives portrait.
        assertFalse(html.contains("A4 landscape"));

        // The same DTO is rendered again; only the stub text must disappear.
        impressao.setExibirCanhoto(false);
        assertFalse(ImpressaoDanfeV2Util.gerarHtml(impressao).contains("RECEBEMOS DE"));
    }

    @Test
    void orientacaoDaFolha() throws IOException {
        // tpImp 2 turns landscape on automatically; an explicit RETRATO then overrides it, and
        // PAISAGEM overrides tpImp 1.
        final String paisagem = LeitorDanfeV2Test.xmlTeste().replace("<tpImp>1</tpImp>", "<tpImp>2</tpImp>");
        final ImpressaoDanfeV2DTO impressao = impressao(paisagem);
        assertTrue(ImpressaoDanfeV2Util.gerarHtml(impressao).contains("A4 landscape"));
        impressao.setOrientacao(OrientacaoDanfeEnum.RETRATO);
        assertFalse(ImpressaoDanfeV2Util.gerarHtml(impressao).contains("A4 landscape"));

        final ImpressaoDanfeV2DTO retrato = impressao(LeitorDanfeV2Test.xmlTeste());
        retrato.setOrientacao(OrientacaoDanfeEnum.PAISAGEM);
        assertTrue(ImpressaoDanfeV2Util.gerarHtml(retrato).contains("A4 landscape"));
    }

    @Test
    void transporteSoComModFreteNaoAparece() throws IOException {
        // (?s) lets .* cross lines, and being greedy it removes from the first <transporta> to the
        // last </vol>, leaving only modFrete in transp.
        final String xml = LeitorDanfeV2Test.xmlTeste().replaceAll("(?s)<transporta>.*</vol>", "");
        assertFalse(ImpressaoDanfeV2Util.gerarHtml(impressao(xml)).contains("TRANSPORTADOR"));
    }

    @Test
    void templateDeArquivoEInexistente() throws IOException {
        // A template given as a path replaces the built-in one entirely; the output is only this
        // paragraph, with danfe in the context.
        final Path template = pasta.resolve("meu.html");
        Files.write(template, "<p th:text=\"${danfe.emit.xNome}\">x</p>".getBytes(StandardCharsets.UTF_8));
        final ImpressaoDanfeV2DTO impressao = impressao(LeitorDanfeV2Test.xmlTeste());
        impressao.setTemplate(template.toString());
        assertEquals("<p>FERRAGENS ELDENOR LTDA</p>", ImpressaoDanfeV2Util.gerarHtml(impressao));

        // An unknown template name must fail with DanfeException rather than render empty.
        impressao.setTemplate("nao-existe");
        assertThrows(DanfeException.class, () -> ImpressaoDanfeV2Util.gerarHtml(impressao));
    }

    @Test
    void gravaHtmlEPdf() throws IOException {
        final ImpressaoDanfeV2DTO impressao = impressao(LeitorDanfeV2Test.xmlTeste());
        final Path html = pasta.resolve("danfe.html");
        final Path pdf = pasta.resolve("danfe.pdf");
        ImpressaoDanfeV2Util.impressaoHtml(impressao, html.toString());
        ImpressaoDanfeV2Util.impressaoPdfArquivo(impressao, pdf.toString());

        assertTrue(new String(Files.readAllBytes(html), StandardCharsets.UTF_8).contains("FERRAGENS ELDENOR LTDA"));
        // The two-item note must fit on one PDF page.
        try (PDDocument documento = PDDocument.load(pdf.toFile())) {
            assertEquals(1, documento.getNumberOfPages());
        }

        // The parent folders do not exist, so both writes fail and must be wrapped in
        // DanfeException.
        final String semPasta = pasta.resolve("nao/existe/danfe").toString();
        assertThrows(DanfeException.class, () -> ImpressaoDanfeV2Util.impressaoHtml(impressao, semPasta + ".html"));
        assertThrows(DanfeException.class, () -> ImpressaoDanfeV2Util.impressaoPdfArquivo(impressao, semPasta + ".pdf"));
    }

    @Test
    void pdfComDadosAdicionaisNoRodape() throws IOException {
        final byte[] pdf = ImpressaoDanfeV2Util.impressaoPdfByte(impressao(LeitorDanfeV2Test.xmlTeste()));
        // A one-element array lets the anonymous subclass store the captured y. The -1 means not
        // found, which fails the range check.
        final float[] topo = {-1};
        final PDFTextStripper leitor = new PDFTextStripper() {
            @Override
            protected void writeString(final String texto, final List<TextPosition> posicoes) throws IOException {
                if (texto.startsWith("RESERVADO AO FISCO")) {
                    // getYDirAdj measures from the top of the page, so a box near the foot has a y
                    // close to the page height.
                    topo[0] = posicoes.get(0).getYDirAdj();
                }
                super.writeString(texto, posicoes);
            }
        };
        try (PDDocument documento = PDDocument.load(pdf)) {
            assertTrue(leitor.getText(documento).contains("FERRAGENS ELDENOR LTDA"));
            // A caixa de 25 mm começa a ~90 pt do pé da folha A4 (841,9 pt); sem o espaço, bem acima.
            final float altura = documento.getPage(0).getMediaBox().getHeight();
            // With a height of about 841.9 pt, the accepted top lies roughly between 742 and 762
            // pt.
            assertTrue(topo[0] > altura - 100 && topo[0] < altura - 80, "topo em " + topo[0]);
        }
        // Unclosed HTML must not yield a PDF.
        assertThrows(DanfeException.class, () -> ImpressaoDanfeV2Util.htmlParaPdf("<html><body>"));
    }

    @Test
    void impressaoDiretaEmPostScript() throws IOException {
        final ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // Prints into the byte stream through the first PostScript service that accepts a
        // Pageable, so no physical printer is needed.
        final StreamPrintService impressora = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(saida);
        final ImpressaoDanfeV2DTO impressao = impressao(LeitorDanfeV2Test.xmlTeste());
        ImpressaoDanfeV2Util.impressaoDireta(impressao, impressora);

        // ISO-8859-1 maps each byte to one char, so the header can be matched whatever binary data
        // follows.
        final String postScript = new String(saida.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(postScript.startsWith("%!PS"));
        assertTrue(postScript.contains("%%Page: 1"));
        // A null service is rejected with this exact message.
        final DanfeException erro = assertThrows(DanfeException.class,
                () -> ImpressaoDanfeV2Util.impressaoDireta(impressao, null));
        assertEquals("Impressora não encontrada", erro.getMessage());
    }

    @Test
    void impressaoPadraoComLogo() throws IOException {
        // The default setup attaches a logo, embedded in the HTML as a base64 PNG data URI.
        final ImpressaoDanfeV2DTO impressao = ImpressaoDanfeV2Util.impressaoPadraoNFe(LeitorDanfeV2Test.xmlTeste());
        assertNotNull(impressao.getLogo());
        assertTrue(ImpressaoDanfeV2Util.gerarHtml(impressao).contains("<img class=\"logo\" src=\"data:image/png;base64,"));

        // After removerLogo no img is rendered. A missing logo file fails as soon as it is set,
        // not when rendering.
        impressao.removerLogo();
        assertFalse(ImpressaoDanfeV2Util.gerarHtml(impressao).contains("class=\"logo\""));
        assertThrows(DanfeException.class, () -> impressao.setLogoArquivo(pasta.resolve("nao-existe.png").toString()));
    }
}

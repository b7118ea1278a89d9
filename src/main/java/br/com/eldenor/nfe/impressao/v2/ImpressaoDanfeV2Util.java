package br.com.eldenor.nfe.impressao.v2;

import br.com.eldenor.nfe.exception.DanfeException;

import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.render.BlockBox;
import com.openhtmltopdf.render.Box;
import com.openhtmltopdf.render.PageBox;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.exceptions.TemplateEngineException;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fachada estática da impressão DANFE v2.
 *
 * <p>Gera o HTML/PDF do DANFE, salva em arquivo ou imprime direto.</p>
 */
public final class ImpressaoDanfeV2Util {

    public static final String TEMPLATE_PADRAO = "danfe";

    public static final String ID_DADOS_ADICIONAIS = "dados-adicionais";
    public static final String ID_ESPACO_DADOS_ADICIONAIS = "espaco-dados-adicionais";

    public static final String PARAM_TIPO_REGIME_APURACAO = "tipoRegimeApuracao";

    /** Folga (em mm) entre o fim dos dados adicionais e o rodapé. */
    private static final float FOLGA_RODAPE_MM = 1f;
    /** Tamanho do QR Code em pixels. */
    private static final int TAMANHO_QRCODE_PX = 400;

    /**
     * Built once and shared by every call; only the file resolver skips the cache.
     */
    private static final TemplateEngine TEMPLATE_ENGINE = criaTemplateEngine();
    private static final FormatadorDanfeV2 FORMATADOR = new FormatadorDanfeV2();

    private ImpressaoDanfeV2Util() {
    }

    /** Monta a configuração de impressão com o logo padrão da NF-e. */
    public static ImpressaoDanfeV2DTO impressaoPadraoNFe(final String xml) {
        final ImpressaoDanfeV2DTO impressao = new ImpressaoDanfeV2DTO();
        impressao.setXml(xml);
        // getResourceAsStream returns null if the image is absent from the classpath; setLogo
        // reads and closes the stream.
        impressao.setLogo(ImpressaoDanfeV2Util.class.getResourceAsStream("/img/nfe.png"));
        return impressao;
    }

    /** Gera o HTML do DANFE. */
    public static String gerarHtml(final ImpressaoDanfeV2DTO impressao) {
        final XmlDanfeV2 xml = new XmlDanfeV2(impressao.getXml());
        final DanfeV2DTO danfe = LeitorDanfeV2.ler(xml);

        final Context contexto = new Context();
        contexto.setVariable("danfe", danfe);
        contexto.setVariable("xml", xml);
        contexto.setVariable("fmt", FORMATADOR);
        contexto.setVariable("paisagem", isPaisagem(impressao, danfe));
        contexto.setVariable("exibirCanhoto", impressao.isExibirCanhoto());
        contexto.setVariable("logo", ImagemDanfeV2Util.dataUri(impressao.getLogo()));
        contexto.setVariable("codigoBarras",
                danfe.getChave() == null ? null
                : ImagemDanfeV2Util.dataUri(ImagemDanfeV2Util.codigoBarras128(danfe.getChave())));
        contexto.setVariable("qrCode",
                danfe.isExibirQrCode()
                ? ImagemDanfeV2Util.dataUri(ImagemDanfeV2Util.qrCode(danfe.getSupl().get("qrCode"), TAMANHO_QRCODE_PX))
                : null);
        contexto.setVariable("parametros", impressao.getParametros());

        // A null template falls back to TEMPLATE_PADRAO.
        final String template = impressao.getTemplate() == null ? TEMPLATE_PADRAO : impressao.getTemplate();
        try {
            return TEMPLATE_ENGINE.process(template, contexto);
        } catch (final TemplateEngineException erro) {
            throw new DanfeException("Erro ao processar o template " + template + ": " + erro.getMessage(), erro);
        }
    }

    /** Grava o HTML do DANFE em um arquivo. */
    public static void impressaoHtml(final ImpressaoDanfeV2DTO impressao, final String destinoHtml) {
        try {
            Files.write(Paths.get(destinoHtml), gerarHtml(impressao).getBytes(StandardCharsets.UTF_8));
        } catch (final IOException | InvalidPathException erro) {
            throw new DanfeException("Erro ao gravar HTML " + destinoHtml, erro);
        }
    }

    /** Gera o PDF do DANFE em memória. */
    public static byte[] impressaoPdfByte(final ImpressaoDanfeV2DTO impressao) {
        return htmlParaPdf(gerarHtml(impressao));
    }

    /** Grava o PDF do DANFE em um arquivo. */
    public static void impressaoPdfArquivo(final ImpressaoDanfeV2DTO impressao, final String destinoPdf) {
        try {
            Files.write(Paths.get(destinoPdf), impressaoPdfByte(impressao));
        } catch (final IOException | InvalidPathException erro) {
            throw new DanfeException("Erro ao gravar PDF " + destinoPdf, erro);
        }
    }

    /** Envia o DANFE (PDF) para a impressora padrão. */
    public static void impressaoDireta(final ImpressaoDanfeV2DTO impressao) {
        // lookupDefaultPrintService returns null when no default printer exists, and the check
        // below turns that into a DanfeException.
        impressaoDireta(impressao, PrintServiceLookup.lookupDefaultPrintService());
    }

    /** Envia o DANFE (PDF) para a impressora informada. */
    public static void impressaoDireta(final ImpressaoDanfeV2DTO impressao, final PrintService impressora) {
        if (impressora == null) {
            throw new DanfeException("Impressora não encontrada");
        }
        // The PDF is fully generated before any print job is created, then loaded back for PDFBox
        // printing.
        final byte[] pdf = impressaoPdfByte(impressao);
        try (PDDocument documento = PDDocument.load(pdf)) {
            final PrinterJob trabalho = PrinterJob.getPrinterJob();
            trabalho.setPrintService(impressora);
            trabalho.setPageable(new PDFPageable(documento));
            trabalho.print();
        } catch (final IOException | PrinterException erro) {
            throw new DanfeException("Erro ao imprimir DANFE", erro);
        }
    }

    /**
     * Renderiza o HTML e, depois do layout, aumenta a altura do espaço antes dos
     * "Dados Adicionais" para que o bloco termine junto ao rodapé da folha
     * (menos {@link #FOLGA_RODAPE_MM}).
     */
    public static byte[] htmlParaPdf(final String html) {
        try (ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            try (PdfBoxRenderer renderer = novoRenderer(html, null, saida)) {
                // Boxes and pages only exist after layout, so the lookups below must come after
                // this call.
                renderer.layout();

                final Document documento = renderer.getDocument();
                final Element espaco = elementoPorId(documento, ID_ESPACO_DADOS_ADICIONAIS);
                final Element dadosAdicionais = elementoPorId(documento, ID_DADOS_ADICIONAIS);

                final int altura = alturaDoEspacoAteORodape(renderer, espaco, dadosAdicionais);
                if (altura > 0) {
                    // Layout units are dots, and CSS needs px. For example, 200 dots at 20 dots
                    // per pixel become 10.00px.
                    final float pixels = altura / (float) renderer.getSharedContext().getDotsPerPixel();
                    final String estilo = espaco.getAttribute("style");
                    // The height is appended after any existing declarations so that it overrides
                    // an earlier height. Locale.ROOT keeps the decimal point a dot; a comma would
                    // make the CSS invalid.
                    espaco.setAttribute("style", (estilo.isEmpty() ? "" : estilo + ";")
                            + "height:" + String.format(Locale.ROOT, "%.2f", pixels) + "px");

                    // Só usa o layout ajustado se o bloco continuar na mesma folha
                    // e o total de folhas não mudar; senão fica o layout original.
                    try (ByteArrayOutputStream saidaAjustada = new ByteArrayOutputStream();
                         PdfBoxRenderer ajustado = novoRenderer(null, documento, saidaAjustada)) {
                        // The adjusted renderer reuses the same W3C document, so the Element
                        // objects found earlier still identify its boxes.
                        ajustado.layout();
                        // If the block is missing from both layouts, both sides are -1 and the
                        // check passes.
                        if (folhaDoElemento(ajustado, dadosAdicionais) == folhaDoElemento(renderer, dadosAdicionais)
                                && totalFolhas(ajustado) == totalFolhas(renderer)) {
                            ajustado.createPDF();
                            // The unused first layout's PDF document is closed before returning
                            // the adjusted bytes.
                            renderer.getPdfDocument().close();
                            return saidaAjustada.toByteArray();
                        }
                        // The adjusted layout is discarded, and the original renderer writes the
                        // output below.
                        ajustado.getPdfDocument().close();
                    }
                }
                renderer.createPDF();
                return saida.toByteArray();
            }
        } catch (final IOException | RuntimeException erro) {
            // Runtime errors from layout or rendering are wrapped as well. The class name is added
            // because their message can be null.
            throw new DanfeException("Erro ao gerar PDF do DANFE (" + erro.getClass().getSimpleName() + ")", erro);
        }
    }

    /**
     * Cria o renderer a partir do documento W3C, se informado, ou do HTML.
     */
    private static PdfBoxRenderer novoRenderer(final String html, final Document documento,
            final ByteArrayOutputStream saida) {
        final PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        if (documento != null) {
            builder.withW3cDocument(documento, null);
        } else {
            builder.withHtmlContent(html, null);
        }
        builder.toStream(saida);
        return builder.buildPdfRenderer();
    }

    /**
     * Altura (em unidades do layout) que o espaço deve ter para o bloco de dados
     * adicionais terminar no rodapé da folha, menos {@link #FOLGA_RODAPE_MM}.
     * Retorna 0 se algum elemento não existir, se o bloco não couber em uma folha
     * ou se a sobra não passar da folga.
     */
    private static int alturaDoEspacoAteORodape(final PdfBoxRenderer renderer, final Element espaco,
            final Element dadosAdicionais) {
        if (espaco == null || dadosAdicionais == null) {
            return 0;
        }
        final BlockBox raiz = renderer.getRootBox();
        final Box caixaEspaco = caixaDoElemento(raiz, espaco);
        final Box caixaBloco = caixaDoElemento(raiz, dadosAdicionais);
        if (caixaEspaco == null || caixaBloco == null) {
            return 0;
        }

        // Uses the last pixel row of the block, because a page covers y from its top up to but not
        // including its bottom; absY + height itself would already fall on the next page.
        final PageBox folha = folhaEm(raiz, caixaBloco.getAbsY() + caixaBloco.getHeight() - 1);
        // A block taller than one page can never end at its footer, so no adjustment is made.
        if (folha == null || caixaBloco.getHeight() > folha.getBottom() - folha.getTop()) {
            return 0;
        }

        // Converts the margin in millimetres to layout dots. At 300 DPI, 300 / 25.4 × 1 ≈ 11.81,
        // which rounds to 12.
        final int folga = Math.round(renderer.getSharedContext().getDPI() / 25.4f * FOLGA_RODAPE_MM);
        // This is the new space height at which the space's top plus that height plus the block
        // height equals the page bottom minus the margin. Only the space and the block are
        // counted.
        final int altura = (folha.getBottom() - folga - caixaBloco.getHeight()) - caixaEspaco.getAbsY();
        // The space only grows when the gain over its current height is larger than the margin.
        // Smaller gains return 0, which leaves the layout untouched.
        return altura - caixaEspaco.getHeight() > folga ? altura : 0;
    }

    /** Índice da folha onde o elemento termina (-1 se não encontrado). */
    private static int folhaDoElemento(final PdfBoxRenderer renderer, final Element elemento) {
        final BlockBox raiz = renderer.getRootBox();
        final Box caixa = caixaDoElemento(raiz, elemento);
        if (caixa == null) {
            return -1;
        }
        final List<PageBox> folhas = raiz.getLayer().getPages();
        return folhas.indexOf(folhaEm(raiz, caixa.getAbsY() + caixa.getHeight() - 1));
    }

    /** Quantas folhas o layout atual tem. */
    private static int totalFolhas(final PdfBoxRenderer renderer) {
        return renderer.getRootBox().getLayer().getPages().size();
    }

    /** Primeira caixa do elemento no layout (onde ele começa), ou null se não houver. */
    private static Box caixaDoElemento(final BlockBox raiz, final Element elemento) {
        // Only the first box is returned. For an element split across pages, this is the part on
        // the page where it starts.
        final List<Box> caixas = raiz.getElementBoxes(elemento);
        return caixas.isEmpty() ? null : caixas.get(0);
    }

    /** A folha que contém o y absoluto informado, ou null. */
    private static PageBox folhaEm(final BlockBox raiz, final int y) {
        for (final PageBox folha : raiz.getLayer().getPages()) {
            // Pages are treated as half-open ranges, so a y on a page boundary belongs to the
            // lower page.
            if (y >= folha.getTop() && y < folha.getBottom()) {
                return folha;
            }
        }
        return null;
    }

    /** Localiza o elemento pelo id (atributo id do HTML). */
    private static Element elementoPorId(final Document documento, final String id) {
        // Scans every element and returns the first match in document order. With duplicate ids,
        // later elements are ignored.
        final NodeList elementos = documento.getElementsByTagName("*");
        for (int i = 0; i < elementos.getLength(); i++) {
            final Element elemento = (Element) elementos.item(i);
            // DOM returns an empty string for a missing attribute, so this comparison never sees
            // null.
            if (id.equals(elemento.getAttribute("id"))) {
                return elemento;
            }
        }
        return null;
    }

    /** Define se o DANFE é gerado em paisagem. */
    private static boolean isPaisagem(final ImpressaoDanfeV2DTO impressao, final DanfeV2DTO danfe) {
        // AUTOMATICA defers to the note's own data. Any other value except PAISAGEM, including
        // null, gives portrait.
        if (impressao.getOrientacao() == OrientacaoDanfeEnum.AUTOMATICA) {
            return danfe.isPaisagem();
        }
        return impressao.getOrientacao() == OrientacaoDanfeEnum.PAISAGEM;
    }

    /**
     * Resolve o template primeiro como arquivo (sem cache) e, se não existir,
     * na pasta {@code danfe/v2/} do classpath.
     */
    private static TemplateEngine criaTemplateEngine() {
        // Tried first, so a template name that is an existing file path wins over the bundled
        // template with the same name.
        final FileTemplateResolver arquivo = new FileTemplateResolver();
        arquivo.setOrder(1);
        // Without the existence check, the file resolver would claim every name and the classpath
        // resolver would never be reached.
        arquivo.setCheckExistence(true);
        // Not cached, so edits to an external template file show up on the next call.
        arquivo.setCacheable(false);
        arquivo.setTemplateMode(TemplateMode.HTML);
        arquivo.setCharacterEncoding(StandardCharsets.UTF_8.name());

        final ClassLoaderTemplateResolver classpath = new ClassLoaderTemplateResolver(
                ImpressaoDanfeV2Util.class.getClassLoader());
        classpath.setOrder(2);
        classpath.setCheckExistence(true);
        // The default name "danfe" resolves here to danfe/v2/danfe.html.
        classpath.setPrefix("danfe/v2/");
        classpath.setSuffix(".html");
        classpath.setTemplateMode(TemplateMode.HTML);
        classpath.setCharacterEncoding(StandardCharsets.UTF_8.name());

        final TemplateEngine engine = new TemplateEngine();
        engine.addTemplateResolver(arquivo);
        engine.addTemplateResolver(classpath);
        return engine;
    }
}

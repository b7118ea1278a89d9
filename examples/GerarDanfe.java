import br.com.eldenor.nfe.impressao.v2.ImpressaoDanfeV2Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Exemplo: gera o PDF do DANFE de um XML de NF-e.
 * Uso: java GerarDanfe.java nfe.xml danfe.pdf
 */
public class GerarDanfe {

    public static void main(final String[] args) throws Exception {
        final String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        ImpressaoDanfeV2Util.impressaoPdfArquivo(ImpressaoDanfeV2Util.impressaoPadraoNFe(xml), args[1]);
        System.out.println("DANFE gravado em " + args[1]);
    }
}

/*
 * Pins by example the rules the template relies on: half-up rounding, document and phone masks,
 * competence and IBS/CBS complement text, the flags that show or hide lines, and the split of
 * duplicatas into rows of three. Each case compares an input with the exact expected string. The
 * DTO cases start from an empty DanfeV2DTO and fill its live maps directly.
 */
package br.com.eldenor.nfe.impressao.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Regras de {@link FormatadorDanfeV2} e {@link DanfeV2DTO} usadas pelo template. */
class RegrasDanfeV2Test {

    /**
     * The formatter keeps no per-call setup, so one instance serves every case.
     */
    private final FormatadorDanfeV2 fmt = new FormatadorDanfeV2();

    @Test
    void numerosArredondamHalfUp() {
        // 0.005 rounds half up to 0,01. Spaces are trimmed, quantities keep four decimals (2.12345
        // gives 2,1235), blank gives "", and text that is not a number is returned unchanged.
        assertEquals("0,01", fmt.valor("0.005"));
        assertEquals("1.234,50", fmt.valor(" 1234.5 "));
        assertEquals("2,1235", fmt.quantidade("2.12345"));
        assertEquals("", fmt.aliquota(" "));
        assertEquals("abc", fmt.valor("abc"));
    }

    @Test
    void mascarasDeDocumentoEFone() {
        // 14 digits get the CNPJ mask, an already masked CPF keeps its mask, and other lengths
        // stay as given. Phones with 10 and 11 digits get different masks.
        assertEquals("12.345.678/0001-95", fmt.documento("12345678000195"));
        assertEquals("123.456.789-09", fmt.documento("123.456.789-09"));
        assertEquals("1234", fmt.documento("1234"));
        assertEquals("(11) 3333-4444", fmt.fone("1133334444"));
        assertEquals("(21) 98765-4321", fmt.fone("21987654321"));
    }

    @Test
    void competenciaEComplementoIbsCbs() {
        // Only a two-digit month is converted; "2026-5" is returned unchanged.
        assertEquals("05/2026", fmt.competencia("2026-05"));
        assertEquals("2026-5", fmt.competencia("2026-5"));

        final Map<String, String> item = new HashMap<>();
        item.put("competApur", "2026-05");
        item.put("vCBSDiferenca", "2");
        item.put("vIBSMonoRet", "0.5");
        item.put("vIBSMonoReten", "1");
        // The parts come out in a fixed order that HashMap insertion cannot give, each amount with
        // two decimals and the competence last.
        assertEquals("Retenção monofásica IBS 1,00 - Retido anteriormente IBS 0,50"
                + " - Diferença biocombustível CBS 2,00 - Ajuste de competência 05/2026", fmt.complementoIbsCbs(item));
        // With no IBS/CBS fields the complement is empty, not null.
        assertEquals("", fmt.complementoIbsCbs(Collections.<String, String>emptyMap()));
    }

    @Test
    void linhasExibidasSoComValorDiferenteDeZero() {
        final DanfeV2DTO danfe = new DanfeV2DTO();
        // The line shows unless both FCP values are absent or zero; even "n/d" counts as non-zero.
        assertFalse(danfe.isExibirLinhaFcp());
        danfe.getIcmsTot().put("vFCP", "0.00");
        assertFalse(danfe.isExibirLinhaFcp());
        danfe.getIcmsTot().put("vFCPST", "n/d");
        assertTrue(danfe.isExibirLinhaFcp());

        // modFrete alone keeps transport hidden; any other field, such as placa, shows it.
        danfe.getTransp().put("modFrete", "9");
        assertFalse(danfe.isExibirTransporte());
        danfe.getTransp().put("placa", "ABC1D23");
        assertTrue(danfe.isExibirTransporte());
    }

    @Test
    void faturaEmLinhasDeTres() {
        final DanfeV2DTO danfe = new DanfeV2DTO();
        // Four duplicatas give two rows; the second starts with duplicata 3 and is padded with
        // null up to three cells.
        for (int i = 0; i < 4; i++) {
            danfe.getDuplicatas().add(Collections.singletonMap("nDup", String.valueOf(i)));
        }
        final List<List<Map<String, String>>> linhas = danfe.getFaturaLinhas();
        assertEquals(2, linhas.size());
        assertEquals(3, linhas.get(1).size());
        assertEquals("3", linhas.get(1).get(0).get("nDup"));
        assertNull(linhas.get(1).get(2));
    }
}

/*
 * Turns raw NF-e field strings into the display text used on the DANFE: Brazilian-format numbers,
 * masked CPF/CNPJ, CEP and phone numbers, grouped access keys, dates, and code descriptions. Each
 * public method turns null or blank input into "" and, for most of them, returns input it cannot
 * format unchanged rather than throwing. Numeric formatting goes through numero with a per-call
 * DecimalFormat using pt-BR symbols and HALF_UP rounding. complementoIbsCbs builds its text by
 * chaining junta and separa over one StringBuilder, then formats competência values with
 * competencia.
 */
package br.com.eldenor.nfe.impressao.v2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

/**
 * Formatadores do DANFE v2: números no padrão BR, CPF/CNPJ, CEP, telefone,
 * chave de acesso, competência, etc.
 */
public class FormatadorDanfeV2 {

    /**
     * pt-BR symbols give a comma as the decimal separator and a dot for grouping, so "1234.5"
     * becomes "1.234,50" in valor.
     */
    private static final DecimalFormatSymbols SIMBOLOS_BR = DecimalFormatSymbols.getInstance(new Locale("pt", "BR"));

    public String valor(String valor) {
        return numero(valor, "#,##0.00");
    }

    public String quantidade(String valor) {
        // Two to four decimals: "3" → "3,00" and "2.12345" → "2,1235" with HALF_UP rounding.
        return numero(valor, "#,##0.00##");
    }

    public String aliquota(String valor) {
        String numero = numero(valor, "#,##0.00##");
        // Blank input stays "" with no percent sign. Non-numeric input comes back unchanged from
        // numero and still gets "%" appended.
        return numero.isEmpty() ? numero : numero + "%";
    }

    public String peso(String valor) {
        return numero(valor, "#,##0.000");
    }

    public String adRem(String valor) {
        return numero(valor, "#,##0.0000");
    }

    /**
     * Resume a reforma tributária (IBS/CBS) de um item: retenção monofásica,
     * valores retidos anteriormente, diferença de biocombustível e ajuste de competência.
     * Retorna vazio quando nada se aplica. Ex.:
     * {@code "Retenção monofásica IBS 1,00 CBS 1,00 - Ajuste de competência 05/2026"}
     */
    public String complementoIbsCbs(Map<String, String> item) {
        // A null item yields "" instead of a NullPointerException.
        if (item == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The sections always appear in this order, and each one after the first is joined by " -
        // ".
        junta(sb, "Retenção monofásica", item.get("vIBSMonoReten"), item.get("vCBSMonoReten"));
        junta(sb, "Retido anteriormente", item.get("vIBSMonoRet"), item.get("vCBSMonoRet"));
        junta(sb, "Diferença biocombustível", item.get("vIBSDiferenca"), item.get("vCBSDiferenca"));
        if (!vazio(item.get("competApur"))) {
            separa(sb).append("Ajuste de competência ").append(competencia(item.get("competApur")));
        }
        return sb.toString();
    }

    /** {@code "2026-05"} → {@code "05/2026"}; demais valores são devolvidos como vieram. */
    public String competencia(String valor) {
        // Blank input gives "", and strings shorter than 7 characters are returned as-is.
        // Otherwise only character positions are read: "2026-05" → "05" + "/" + "2026". The
        // separator is not checked.
        if (vazio(valor) || valor.length() < 7) {
            return vazio(valor) ? "" : valor;
        }
        return valor.substring(5, 7) + "/" + valor.substring(0, 4);
    }

    private void junta(StringBuilder sb, String rotulo, String ibs, String cbs) {
        // A label is written only if IBS or CBS has a value, and then only the non-blank parts
        // follow it, each formatted by valor.
        if (vazio(ibs) && vazio(cbs)) {
            return;
        }
        separa(sb).append(rotulo);
        if (!vazio(ibs)) {
            sb.append(" IBS ").append(valor(ibs));
        }
        if (!vazio(cbs)) {
            sb.append(" CBS ").append(valor(cbs));
        }
    }

    private static StringBuilder separa(StringBuilder sb) {
        // Adds the separator only when the builder already has text, so the first section has no
        // leading " - ".
        return sb.length() == 0 ? sb : sb.append(" - ");
    }

    public String documento(String valor) {
        if (vazio(valor)) {
            return "";
        }
        // All non-digits are stripped first. 14 digits get the CNPJ mask, 11 the CPF mask, and any
        // other count returns the original input unstripped.
        String d = digitos(valor);
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8)
                    + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
        }
        return valor;
    }

    public String cep(String valor) {
        if (vazio(valor)) {
            return "";
        }
        String d = digitos(valor);
        // "01310100" → "01310-100". Any digit count other than 8 returns the original input.
        return d.length() == 8 ? d.substring(0, 5) + "-" + d.substring(5) : valor;
    }

    public String fone(String valor) {
        if (vazio(valor)) {
            return "";
        }
        String d = digitos(valor);
        // 10 digits: "1133334444" → "(11) 3333-4444". 11 digits: "11933334444" → "(11)
        // 93333-4444".
        if (d.length() == 10) {
            return "(" + d.substring(0, 2) + ") " + d.substring(2, 6) + "-" + d.substring(6);
        }
        if (d.length() == 11) {
            return "(" + d.substring(0, 2) + ") " + d.substring(2, 7) + "-" + d.substring(7);
        }
        return valor;
    }

    /** Agrupa a chave de acesso em blocos de 4 dígitos. */
    public String chave(String valor) {
        if (vazio(valor)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String d = digitos(valor);
        // A 44-digit key becomes 11 space-separated groups. Math.min lets the last group be
        // shorter when the digit count is not a multiple of 4.
        for (int i = 0; i < d.length(); i += 4) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(d, i, Math.min(i + 4, d.length()));
        }
        return sb.toString();
    }

    /** Nota fiscal no padrão 9 dígitos com zeros à esquerda: {@code 000.000.001}. */
    public String numeroNota(String valor) {
        if (vazio(valor)) {
            return "";
        }
        // "%9s" pads with spaces, which are then turned into zeros: "1" → "000000001" →
        // "000.000.001". Longer numbers are not truncated, so the last group takes the rest:
        // "1234567890" → "123.456.7890". Input without digits gives "000.000.000".
        String d = String.format("%9s", digitos(valor)).replace(' ', '0');
        return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6);
    }

    public String serie(String valor) {
        // Left-pads the digits to three places: "1" → "001".
        return vazio(valor) ? "" : String.format("%3s", digitos(valor)).replace(' ', '0');
    }

    /** {@code 2024-05-01} → {@code 01/05/2024}; demais valores são devolvidos como vieram. */
    public String data(String valor) {
        // Only positions 0–3, 5–6 and 8–9 are read: "2024-05-01" → "01/05/2024". Strings shorter
        // than 10 characters come back unchanged.
        if (vazio(valor) || valor.length() < 10) {
            return vazio(valor) ? "" : valor;
        }
        return valor.substring(8, 10) + "/" + valor.substring(5, 7) + "/" + valor.substring(0, 4);
    }

    public String hora(String valor) {
        // Needs at least 19 characters and takes positions 11–18, e.g. "10:30:00". Anything
        // shorter gives "", so the offset is dropped.
        return vazio(valor) || valor.length() < 19 ? "" : valor.substring(11, 19);
    }

    /** {@code 2024-05-01T10:30:00-03:00} → {@code 01/05/2024 10:30:00}. */
    public String dataHora(String valor) {
        // trim removes the joining space when one side is empty, so "2024-05-01" yields just
        // "01/05/2024".
        return (data(valor) + " " + hora(valor)).trim();
    }

    /** Código de {@code modFrete} → descrição (mantém o valor original se desconhecido). */
    public String modFrete(String valor) {
        if (vazio(valor)) {
            return "";
        }
        // Matches the exact string without trimming, so " 1" falls through to default and is
        // returned as-is.
        switch (valor) {
            case "0":
                return "0 - Remetente";
            case "1":
                return "1 - Destinatário";
            case "2":
                return "2 - Terceiros";
            case "3":
                return "3 - Próprio Remetente";
            case "4":
                return "4 - Próprio Destinatário";
            case "9":
                return "9 - Sem Frete";
            default:
                return valor;
        }
    }

    /** Código de {@code CRT} → descrição (mantém o valor original se desconhecido). */
    public String crt(String valor) {
        if (vazio(valor)) {
            return "";
        }
        switch (valor) {
            case "1":
                return "1 - SIMPLES NACIONAL";
            case "2":
                return "2 - SIMPLES NACIONAL - EXCESSO DE SUBLIMITE";
            case "3":
                return "3 - REGIME NORMAL";
            case "4":
                return "4 - SIMPLES NACIONAL - MEI";
            default:
                return valor;
        }
    }

    /** Monta o endereço: {@code "Rua X, 100 - Bloco A"}. */
    public String endereco(Map<String, String> grupo) {
        // Without a street name (xLgr) the result is "", even when nro or xCpl are filled.
        if (grupo == null || vazio(grupo.get("xLgr"))) {
            return "";
        }
        StringBuilder sb = new StringBuilder(grupo.get("xLgr"));
        if (!vazio(grupo.get("nro"))) {
            sb.append(", ").append(grupo.get("nro"));
        }
        if (!vazio(grupo.get("xCpl"))) {
            sb.append(" - ").append(grupo.get("xCpl"));
        }
        return sb.toString();
    }

    public String cst(String orig, String cst) {
        // Plain concatenation with blanks dropped: orig "0" and cst "00" give "000".
        return (vazio(orig) ? "" : orig) + (vazio(cst) ? "" : cst);
    }

    public String primeiro(String a, String b) {
        // Returns a unchanged when it is not blank. Otherwise it returns b, or "" when b is blank
        // too.
        return !vazio(a) ? a : vazio(b) ? "" : b;
    }

    private static String numero(String valor, String padrao) {
        if (vazio(valor)) {
            return "";
        }
        try {
            // A new DecimalFormat is built on every call. HALF_UP rounds "0.005" to "0,01" in
            // valor.
            DecimalFormat formato = new DecimalFormat(padrao, SIMBOLOS_BR);
            formato.setRoundingMode(RoundingMode.HALF_UP);
            return formato.format(new BigDecimal(valor.trim()));
        } catch (NumberFormatException e) {
            // Input that BigDecimal cannot parse is returned unchanged, so the output can mix
            // formatted and raw text.
            return valor;
        }
    }

    private static String digitos(String valor) {
        // \D matches every non-digit character, including dots, slashes, dashes and spaces.
        return valor.replaceAll("\\D", "");
    }

    private static boolean vazio(String valor) {
        // Whitespace-only strings count as blank, the same as null.
        return valor == null || valor.trim().isEmpty();
    }
}

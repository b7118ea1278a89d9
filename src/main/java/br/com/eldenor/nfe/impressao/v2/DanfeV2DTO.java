/*
 * Holds the data for one DANFE print as string maps, one per XML group, plus lists of installments
 * (duplicatas) and items. Every map and list is created empty and final, and the getters return
 * the same instance, so a caller fills them in place. The boolean methods then work out from that
 * content which blocks of the document to show. getFaturaLinhas arranges the installments into
 * rows of three for the invoice block.
 */
package br.com.eldenor.nfe.impressao.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DTO achatado do DANFE v2: cada grupo do XML é exposto como um mapa de campos.
 */
public class DanfeV2DTO {

    /**
     * Column count used by getFaturaLinhas to split installments into rows.
     */
    private static final int DUPLICATAS_POR_LINHA = 3;

    private String chave;
    /**
     * LinkedHashMap keeps fields in insertion order. The getter returns this same instance, so
     * whatever the caller puts here is what the flag methods read.
     */
    private final Map<String, String> ide = new LinkedHashMap<>();
    private final Map<String, String> emit = new LinkedHashMap<>();
    private final Map<String, String> dest = new LinkedHashMap<>();
    private final Map<String, String> prot = new LinkedHashMap<>();
    private final Map<String, String> icmsTot = new LinkedHashMap<>();
    private final Map<String, String> ibsCbsTot = new LinkedHashMap<>();
    private final Map<String, String> isTot = new LinkedHashMap<>();
    private final Map<String, String> issqnTot = new LinkedHashMap<>();
    private final Map<String, String> transp = new LinkedHashMap<>();
    private final Map<String, String> infAdic = new LinkedHashMap<>();
    private final Map<String, String> supl = new LinkedHashMap<>();
    private final List<Map<String, String>> duplicatas = new ArrayList<>();
    private final List<Map<String, String>> itens = new ArrayList<>();

    /** Verdadeiro se algum campo existir e não for zero (valores não numéricos contam como diferentes de zero). */
    private static boolean algumDiferenteDeZero(Map<String, String> mapa, String... chaves) {
        // Keys that are absent are skipped, and a call with no keys returns false. Values are
        // trimmed and parsed: "0.00" has signum 0 and is skipped, while "abc" and "" both throw
        // NumberFormatException and count as nonzero.
        for (String c : chaves) {
            String valor = mapa.get(c);
            if (valor != null) {
                try {
                    if (new BigDecimal(valor.trim()).signum() != 0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    return true;
                }
            }
        }
        return false;
    }

    // Getters / setters

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public Map<String, String> getIde() {
        return ide;
    }

    public Map<String, String> getEmit() {
        return emit;
    }

    public Map<String, String> getDest() {
        return dest;
    }

    public Map<String, String> getProt() {
        return prot;
    }

    public Map<String, String> getIcmsTot() {
        return icmsTot;
    }

    public Map<String, String> getIbsCbsTot() {
        return ibsCbsTot;
    }

    public Map<String, String> getIsTot() {
        return isTot;
    }

    public Map<String, String> getIssqnTot() {
        return issqnTot;
    }

    public Map<String, String> getTransp() {
        return transp;
    }

    public Map<String, String> getInfAdic() {
        return infAdic;
    }

    public Map<String, String> getSupl() {
        return supl;
    }

    public List<Map<String, String>> getDuplicatas() {
        return duplicatas;
    }

    public List<Map<String, String>> getItens() {
        return itens;
    }

    public boolean isPaisagem() {
        // True only for the exact string "2". A missing key or any other value, including " 2",
        // gives false.
        return "2".equals(ide.get("tpImp"));
    }

    public boolean isHomologacao() {
        // Same exact-match rule as isPaisagem, applied to tpAmb.
        return "2".equals(ide.get("tpAmb"));
    }

    public boolean isExibirFatura() {
        return !duplicatas.isEmpty();
    }

    /** Parcelas dispostas em linhas de 3 colunas (última linha completada com null). */
    public List<List<Map<String, String>>> getFaturaLinhas() {
        // With 7 installments the rows are [0,1,2], [3,4,5] and [6,null,null]. With no
        // installments the result is an empty list.
        List<List<Map<String, String>>> linhas = new ArrayList<>();
        for (int i = 0; i < duplicatas.size(); i += DUPLICATAS_POR_LINHA) {
            List<Map<String, String>> linha = new ArrayList<>();
            for (int j = i; j < i + DUPLICATAS_POR_LINHA; j++) {
                linha.add(j < duplicatas.size() ? duplicatas.get(j) : null);
            }
            linhas.add(linha);
        }
        return linhas;
    }

    public boolean isExibirLinhaFcp() {
        // For example, vFCP "0.00" with the other three keys absent gives false, so the FCP line
        // is hidden.
        return algumDiferenteDeZero(icmsTot, "vFCP", "vFCPST", "vICMSUFDest", "vFCPUFDest");
    }

    public boolean isExibirLinhaIcmsMono() {
        return algumDiferenteDeZero(icmsTot, "qBCMono", "vICMSMono", "qBCMonoReten", "vICMSMonoReten");
    }

    public boolean isExibirIbsCbsIs() {
        // Depends only on whether the maps have any entries, so groups whose values are all zero
        // still count as present.
        return !ibsCbsTot.isEmpty() || !isTot.isEmpty();
    }

    public boolean isExibirLinhaIbsCbsMono() {
        return algumDiferenteDeZero(ibsCbsTot, "vIBSMono", "vCBSMono", "vIBSMonoReten", "vCBSMonoReten");
    }

    public boolean isExibirLinhaIbsCbsMonoRet() {
        return algumDiferenteDeZero(ibsCbsTot, "vIBSMonoRet", "vCBSMonoRet");
    }

    public boolean isExibirIssqn() {
        return !issqnTot.isEmpty();
    }

    /** Ignora {@code modFrete}; qualquer outro campo indica dados de transporte. */
    public boolean isExibirTransporte() {
        // A transp map holding only modFrete returns false. Any other key, whatever its value,
        // returns true.
        for (String chaveTransp : transp.keySet()) {
            if (!"modFrete".equals(chaveTransp)) {
                return true;
            }
        }
        return false;
    }

    public boolean isExibirQrCode() {
        // A qrCode key with an empty string still counts as present, because only null is
        // rejected.
        return supl.get("qrCode") != null;
    }
}

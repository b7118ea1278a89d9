package br.com.eldenor.nfe.impressao.v2;

/**
 * Orientação da folha do DANFE v2. AUTOMATICA segue o {@code tpImp} da nota.
 */
public enum OrientacaoDanfeEnum {
    AUTOMATICA,
    RETRATO,
    PAISAGEM
}

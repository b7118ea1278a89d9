package br.com.eldenor.nfe.exception;

/**
 * Erro na leitura do XML, na geração ou na impressão do DANFE.
 */
public class DanfeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DanfeException(final String mensagem) {
        super(mensagem);
    }

    public DanfeException(final String mensagem, final Throwable causa) {
        super(mensagem, causa);
    }
}

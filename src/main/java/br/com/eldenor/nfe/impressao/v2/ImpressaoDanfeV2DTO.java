/*
 * A mutable request for printing a DANFE: the XML, an optional logo, a template, the page
 * orientation, whether to show the receipt stub (canhoto), and free parameters. The logo can be
 * set from bytes, a stream or a file path, and each setter replaces whatever was set before.
 * Stream and file read failures are rethrown as DanfeException.
 */
package br.com.eldenor.nfe.impressao.v2;

import br.com.eldenor.nfe.exception.DanfeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ImpressaoDanfeV2DTO {

    private String xml;
    private byte[] logo;
    private String template;
    /**
     * Defaults are automatic orientation and the stub shown.
     */
    private OrientacaoDanfeEnum orientacao = OrientacaoDanfeEnum.AUTOMATICA;
    private boolean exibirCanhoto = true;
    private Map<String, Object> parametros;

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public byte[] getLogo() {
        return logo;
    }

    /** Define a logo a partir de bytes. */
    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    /** Define a logo a partir de um stream; o stream é consumido e fechado. */
    public void setLogo(InputStream logo) {
        if (logo == null) {
            this.logo = null;
            return;
        }
        // try-with-resources also closes the caller's stream. The stream is read in 8 KB chunks
        // until read returns -1.
        try (InputStream entrada = logo; ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
            }
            this.logo = saida.toByteArray();
        } catch (IOException e) {
            throw new DanfeException("Erro ao ler logo", e);
        }
    }

    /**
     * Define a logo a partir de um arquivo do disco
     */
    public void setLogoArquivo(String caminho) {
        // A null or blank path clears the logo instead of failing.
        if (caminho == null || caminho.trim().isEmpty()) {
            this.logo = null;
            return;
        }
        try {
            this.logo = Files.readAllBytes(Paths.get(caminho));
        } catch (IOException | InvalidPathException e) {
            throw new DanfeException("Erro ao ler logo " + caminho, e);
        }
    }

    /** Remove a logo configurada. */
    public void removerLogo() {
        this.logo = null;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public OrientacaoDanfeEnum getOrientacao() {
        return orientacao;
    }

    public void setOrientacao(OrientacaoDanfeEnum orientacao) {
        // A null argument resets to AUTOMATICA, so getOrientacao never returns null.
        this.orientacao = orientacao == null ? OrientacaoDanfeEnum.AUTOMATICA : orientacao;
    }

    public boolean isExibirCanhoto() {
        return exibirCanhoto;
    }

    public void setExibirCanhoto(boolean exibirCanhoto) {
        this.exibirCanhoto = exibirCanhoto;
    }

    public Map<String, Object> getParametros() {
        // Created on first access, so this getter never returns null and callers add entries
        // straight into the returned map.
        if (parametros == null) {
            parametros = new HashMap<>();
        }
        return parametros;
    }
}

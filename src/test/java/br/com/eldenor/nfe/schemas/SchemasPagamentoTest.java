/*
 * Round-trips the JAXB classes TPgtoVinc and TEventoPgto through marshal and unmarshal. The checks
 * cover element order and attribute placement in the XML text, and the values read back. The
 * classes have no root element, so grava wraps the value in a JAXBElement named "raiz" and le
 * unmarshals by declared type. Both tests reuse ORDEM to require the same child sequence.
 */
package br.com.eldenor.nfe.schemas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.eldenor.nfe.schemas_eventos.TEventoPgto;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class SchemasPagamentoTest {

    /**
     * The three children must appear in exactly this order, each holding only digits.
     */
    private static final String ORDEM = "<tpMeioPgto>\\d+</tpMeioPgto><CNPJReceb>\\d+</CNPJReceb><CNPJBasePSP>\\d+</CNPJBasePSP>";

    /** Sem elemento raiz nas classes: embrulha em um JAXBElement. */
    private static <T> String grava(final Class<T> tipo, final T valor) throws JAXBException {
        final StringWriter saida = new StringWriter();
        // Builds a new context for just the given class on each call.
        JAXBContext.newInstance(tipo).createMarshaller()
                .marshal(new JAXBElement<>(new QName("raiz"), tipo, valor), saida);
        return saida.toString();
    }

    private static <T> T le(final Class<T> tipo, final String xml) throws JAXBException {
        // unmarshal with a declared type binds the root whatever its name, so "raiz" needs no
        // mapping.
        return JAXBContext.newInstance(tipo).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml)), tipo).getValue();
    }

    @Test
    void pgtoVincGravaELe() throws JAXBException {
        final TPgtoVinc vinculo = new TPgtoVinc();
        // Two entries whose values end in their index, so each field read back can be traced to
        // its entry.
        for (int i = 1; i <= 2; i++) {
            final TPgtoVinc.GPgto pgto = new TPgtoVinc.GPgto();
            pgto.setNPag(String.valueOf(i));
            pgto.setIdTransacao("TX" + i);
            pgto.setTpMeioPgto("0" + i);
            pgto.setCNPJReceb("1234567800019" + i);
            pgto.setCNPJBasePSP("8765432" + i);
            vinculo.getGPgto().add(pgto);
        }

        final String xml = grava(TPgtoVinc.class, vinculo);
        // JAXB does not fix attribute order, so both orders are accepted; {2} requires exactly two
        // gPgto, and the leading .* skips the XML declaration.
        assertTrue(xml.matches(".*<raiz>(<gPgto (nPag=\"\\d\" idTransacao=\"TX\\d\"|idTransacao=\"TX\\d\" nPag=\"\\d\")>"
                + ORDEM + "</gPgto>){2}</raiz>"), xml);

        final TPgtoVinc lido = le(TPgtoVinc.class, xml);
        assertEquals(2, lido.getGPgto().size());
        // Checking the second entry also confirms that list order survives the round trip.
        final TPgtoVinc.GPgto segundo = lido.getGPgto().get(1);
        assertEquals("2", segundo.getNPag());
        assertEquals("TX2", segundo.getIdTransacao());
        assertEquals("02", segundo.getTpMeioPgto());
        assertEquals("12345678000192", segundo.getCNPJReceb());
        assertEquals("87654322", segundo.getCNPJBasePSP());
    }

    @Test
    void eventoPgtoGravaELeSemNPag() throws JAXBException {
        final TEventoPgto evento = new TEventoPgto();
        evento.setIdTransacao("TX9");
        evento.setTpMeioPgto("17");
        evento.setCNPJReceb("12345678000195");
        evento.setCNPJBasePSP("87654321");

        final String xml = grava(TEventoPgto.class, evento);
        // In the event, idTransacao is an attribute of the root itself, and nPag must not appear
        // at all.
        assertTrue(xml.matches(".*<raiz idTransacao=\"TX9\">" + ORDEM + "</raiz>"), xml);
        assertFalse(xml.contains("nPag"));

        final TEventoPgto lido = le(TEventoPgto.class, xml);
        assertEquals("TX9", lido.getIdTransacao());
        assertEquals("17", lido.getTpMeioPgto());
        assertEquals("12345678000195", lido.getCNPJReceb());
        assertEquals("87654321", lido.getCNPJBasePSP());
    }
}

/*
 * Produces the images embedded in the DANFE: a Base64 data URI from raw image bytes, a Code128
 * barcode PNG through the barbecue library, and a square QR Code PNG through ZXing. Both
 * generators write into an in-memory stream and return its bytes. Library and I/O errors are
 * wrapped in DanfeException. The MIME type for the data URI comes from the file's leading
 * signature bytes, checked in tipo.
 */
package br.com.eldenor.nfe.impressao.v2;

import br.com.eldenor.nfe.exception.DanfeException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;
import net.sourceforge.barbecue.output.OutputException;

/**
 * Utilitários de geração de imagens (data URI, código de barras Code128 e QR Code)
 * para o DANFE v2.
 */
public final class ImagemDanfeV2Util {

    /**
     * Bar width and height passed to the barcode before it is rendered.
     */
    private static final int LARGURA_BARRA = 3;
    private static final int ALTURA_BARRAS = 80;

    private ImagemDanfeV2Util() {
    }

    /** Monta {@code data:image/xxx;base64,...} a partir de bytes de imagem, ou {@code null}. */
    public static String dataUri(byte[] imagem) {
        // Null or empty bytes give null rather than an empty data URI.
        if (imagem == null || imagem.length == 0) {
            return null;
        }
        return "data:" + tipo(imagem) + ";base64," + Base64.getEncoder().encodeToString(imagem);
    }

    /** Código de barras Code128 (Code128C para conteúdo numérico de tamanho par, como a chave). */
    public static byte[] codigoBarras128(String conteudo) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Code128C encodes digits in pairs, so it is used only for all-digit content of even
            // length, such as a 44-digit key. Odd-length or non-numeric content uses generic
            // Code128. conteudo must not be null, because matches is called on it.
            boolean numericoPar = conteudo.matches("\\d+") && conteudo.length() % 2 == 0;
            Barcode barcode = numericoPar ? BarcodeFactory.createCode128C(conteudo) : BarcodeFactory.createCode128(conteudo);
            // Turns off both the printed text and the quiet zone, so the image holds only the
            // bars.
            barcode.setDrawingText(false);
            barcode.setDrawingQuietSection(false);
            barcode.setBarWidth(LARGURA_BARRA);
            barcode.setBarHeight(ALTURA_BARRAS);
            BufferedImage imagem = BarcodeImageHandler.getImage(barcode);
            ImageIO.write(imagem, "png", out);
            return out.toByteArray();
        } catch (BarcodeException | OutputException | IOException e) {
            throw new DanfeException("Erro ao gerar código de barras", e);
        }
    }

    /** QR Code em PNG no tamanho informado (quadrado). */
    public static byte[] qrCode(String conteudo, int tamanho) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of 0 removes the QR quiet zone. Error correction level M is used, and UTF-8
            // lets non-ASCII content be encoded.
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // tamanho is used for both width and height, which gives a square image.
            BitMatrix matriz = new QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, tamanho, tamanho, hints);
            MatrixToImageWriter.writeToStream(matriz, "PNG", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            throw new DanfeException("Erro ao gerar QR Code", e);
        }
    }

    private static String tipo(byte[] b) {
        // Checks the standard PNG, JPEG, GIF and BMP signatures. Bytes are masked with 0xFF
        // because Java bytes are signed. Unknown data falls back to image/png.
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length > 1 && b[0] == 'B' && b[1] == 'M') {
            return "image/bmp";
        }
        return "image/png";
    }
}

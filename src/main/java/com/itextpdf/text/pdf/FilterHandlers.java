/*
 * Maps PDF stream filter names to decoders that turn encoded stream bytes back into raw data. A
 * single unmodifiable map is built when the class loads and returned by getDefaultFilterHandlers,
 * with both full names and short aliases pointing to the same handler type. Each nested class
 * implements FilterHandler: run-length and CCITT fax are decoded here, LZW, ASCII85, ASCIIHex and
 * Flate delegate to PdfReader, with LZW and Flate then passing through PdfReader.decodePredictor.
 * Crypt returns its input unchanged. Handlers keep no state between calls.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.error_messages.MessageLocalization;
import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.pdf.codec.TIFFFaxDecoder;
import com.itextpdf.text.pdf.codec.TIFFFaxDecompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FilterHandlers {
   /**
    * Built once during class initialization; every caller gets the same read-only map.
    */
   private static final Map<PdfName, FilterHandlers.FilterHandler> defaults = buildDefaults();

   public static Map<PdfName, FilterHandlers.FilterHandler> getDefaultFilterHandlers() {
       return defaults;
   }

   private static Map<PdfName, FilterHandlers.FilterHandler> buildDefaults() {
       // Each alias gets its own handler instance; since handlers hold no fields, the instances
       // behave the same.
       Map<PdfName, FilterHandlers.FilterHandler> defaults = new HashMap();
       defaults.put(PdfName.FLATEDECODE, new FilterHandlers.Filter_FLATEDECODE());
       defaults.put(PdfName.FL, new FilterHandlers.Filter_FLATEDECODE());
       defaults.put(PdfName.ASCIIHEXDECODE, new FilterHandlers.Filter_ASCIIHEXDECODE());
       defaults.put(PdfName.AHX, new FilterHandlers.Filter_ASCIIHEXDECODE());
       defaults.put(PdfName.ASCII85DECODE, new FilterHandlers.Filter_ASCII85DECODE());
       defaults.put(PdfName.A85, new FilterHandlers.Filter_ASCII85DECODE());
       defaults.put(PdfName.LZWDECODE, new FilterHandlers.Filter_LZWDECODE());
       defaults.put(PdfName.CCITTFAXDECODE, new FilterHandlers.Filter_CCITTFAXDECODE());
       // Crypt is registered so it does not count as an unknown filter, but its handler leaves the
       // bytes as they are.
       defaults.put(PdfName.CRYPT, new FilterHandlers.Filter_DoNothing());
       defaults.put(PdfName.RUNLENGTHDECODE, new FilterHandlers.Filter_RUNLENGTHDECODE());
       return Collections.unmodifiableMap(defaults);
   }

   /**
    * The length byte is signed: 0..127 means copy the next n+1 bytes, -127..-1 means repeat the
    * next byte 1-n times, and -128 ends the data.
    */
   public static class Filter_RUNLENGTHDECODE implements FilterHandlers.FilterHandler {
      private Filter_RUNLENGTHDECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int i = 0;

         while(i < b.length) {
            int dupCount = b[i];
            if (dupCount == -128) {
               // -128 is the end marker; any bytes after it are ignored.
               break;
            }

            if (dupCount >= 0 && dupCount <= 127) {
               // Clamps the copy to the bytes left, so a truncated literal run copies what is
               // there instead of reading past the array.
               int bytesToCopy = Math.min(dupCount + 1, b.length - i - 1);
               out.write(b, i + 1, bytesToCopy);
               // Skips the length byte plus n+1 literals; on truncated input this can go past the
               // end, which ends the loop.
               i += dupCount + 2;
            } else {
               // A repeat code with no byte after it ends decoding.
               if (i + 1 >= b.length) {
                  break;
               }

               int dupByte = b[i + 1];
               // For example, -3 gives 1 - (-3) = 4 copies of the next byte; -127 gives 128.
               int repeatTimes = 1 - dupCount;

               for(int k = 0; k < repeatTimes; ++k) {
                  out.write(dupByte);
               }

               i += 2;
            }
         }

         return out.toByteArray();
      }
   }

   public static class Filter_DoNothing implements FilterHandlers.FilterHandler {
      private Filter_DoNothing() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         return b;
      }
   }

   public static class Filter_CCITTFAXDECODE implements FilterHandlers.FilterHandler {
      private Filter_CCITTFAXDECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         // Width and height come from the stream dictionary, so this filter works only for image
         // streams.
         PdfNumber wn = (PdfNumber)PdfReader.getPdfObjectRelease(streamDictionary.get(PdfName.WIDTH));
         PdfNumber hn = (PdfNumber)PdfReader.getPdfObjectRelease(streamDictionary.get(PdfName.HEIGHT));
         if (wn != null && hn != null) {
            int width = wn.intValue();
            int height = hn.intValue();
            PdfDictionary param = decodeParams instanceof PdfDictionary ? (PdfDictionary)decodeParams : null;
            // These defaults apply when DecodeParms is absent or not a dictionary.
            int k = 0;
            boolean blackIs1 = false;
            boolean byteAlign = false;
            if (param != null) {
               PdfNumber kn = param.getAsNumber(PdfName.K);
               if (kn != null) {
                  k = kn.intValue();
               }

               PdfBoolean bo = param.getAsBoolean(PdfName.BLACKIS1);
               if (bo != null) {
                  blackIs1 = bo.booleanValue();
               }

               bo = param.getAsBoolean(PdfName.ENCODEDBYTEALIGN);
               if (bo != null) {
                  byteAlign = bo.booleanValue();
               }
            }

            // Rows are padded to whole bytes: a width of 10 gives (10 + 7) / 8 = 2 bytes, and a
            // height of 5 gives a 10-byte buffer.
            long rowBytes = ((long)width + 7L) / 8L;
            // The product is computed in long so a huge image is rejected here instead of
            // overflowing the array size.
            if (width <= 0 || height <= 0 || rowBytes * (long)height > Integer.MAX_VALUE) {
               throw new UnsupportedPdfException("Invalid CCITTFaxDecode image size: " + width + "x" + height);
            }

            int bytesPerRow = (int)rowBytes;
            byte[] outBuf = new byte[bytesPerRow * height];
            TIFFFaxDecompressor decoder = new TIFFFaxDecompressor();
            // The condition is true only for negative K, which is decoded with decodeT6; K of 0 or
            // above goes through decodeRaw.
            if (k != 0 && k <= 0) {
               TIFFFaxDecoder tiffDecoder = new TIFFFaxDecoder(1L, width, height);
               tiffDecoder.decodeT6(outBuf, b, 0, height, 0L);
            } else {
               // Bit 2 holds the byte-align flag and bit 0 is set when K is positive; for example,
               // byteAlign true with K = 4 gives 5.
               int options = (byteAlign ? 1 : 0) << 2 | (k > 0 ? 1 : 0);
               decoder.SetOptions(1, 3, options, 0);
               decoder.decodeRaw(outBuf, b, width, height);
               // When rows fail, the data is decoded again with another mode into a second buffer,
               // which is kept only if it fails fewer times.
               int failCount = decoder.fails;
               if (failCount > 0) {
                  byte[] largerBuf = new byte[outBuf.length];
                  decoder.SetOptions(1, 2, options, 0);
                  decoder.decodeRaw(largerBuf, b, width, height);
                  if (decoder.fails < failCount) {
                     outBuf = largerBuf;
                  }
               }
            }

            // Unless BlackIs1 is true, every bit is flipped; for example, 0x0F becomes 0xF0.
            if (!blackIs1) {
               int ch = 0;

               for(int len = outBuf.length; ch < len; ++ch) {
                  outBuf[ch] = (byte)(255 ^ outBuf[ch]);
               }
            }

            return outBuf;
         } else {
            throw new UnsupportedPdfException(MessageLocalization.getComposedMessage("filter.ccittfaxdecode.is.only.supported.for.images"));
         }
      }
   }

   public static class Filter_LZWDECODE implements FilterHandlers.FilterHandler {
      private Filter_LZWDECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         // The LZW output then goes through the predictor step, which uses decodeParams.
         byte[] tmp = PdfReader.LZWDecode(b);
         return PdfReader.decodePredictor(tmp, decodeParams);
      }
   }

   public static class Filter_ASCII85DECODE implements FilterHandlers.FilterHandler {
      private Filter_ASCII85DECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         return PdfReader.ASCII85Decode(b);
      }
   }

   public static class Filter_ASCIIHEXDECODE implements FilterHandlers.FilterHandler {
      private Filter_ASCIIHEXDECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         return PdfReader.ASCIIHexDecode(b);
      }
   }

   public static class Filter_FLATEDECODE implements FilterHandlers.FilterHandler {
      private Filter_FLATEDECODE() {}

      @Override
      public byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException {
         // Flate output likewise goes through the predictor step that decodeParams selects.
         byte[] tmp = PdfReader.FlateDecode(b);
         tmp = PdfReader.decodePredictor(tmp, decodeParams);
         return tmp;
      }
   }

   /**
    * Implementations get the encoded bytes, the filter name, its decode parameters and the stream
    * dictionary, and return the decoded bytes or throw IOException.
    */
   public interface FilterHandler {
      byte[] decode(byte[] b, PdfName filterName, PdfObject decodeParams, PdfDictionary streamDictionary) throws IOException;
   }
}

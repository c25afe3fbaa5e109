/*
 * Decodes a QR code from a binarized image into a Result holding its text, raw bytes, corner
 * points and metadata. With the PURE_BARCODE hint, sampleGrid reads modules straight off the black
 * bounding box, using calculateModuleSize on the top-left finder pattern. Otherwise the finder
 * patterns are located and the grid is sampled by the detector. Both paths feed the same Decoder,
 * and the result is then annotated with byte segments, error correction level and structured
 * append data when present.
 */
package qr.reader;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

public class QrCodeReader implements Reader {
	/**
	 * Shared empty array for pure-barcode results, which report no corner points.
	 */
	private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
	private final Decoder decoder;

	public QrCodeReader() {
		this.decoder = new Decoder();
	}

	@Override
	public void reset() {
	}

	/**
	 * Assumes the code fills the image's black bounding box with no rotation. Example: black from
	 * (10,10) to (219,219) with 10-pixel modules gives round(210/10)=21 modules a side; a nudge of
	 * 5 samples columns 15, 25, ... 215, and 15+200-219 is negative, so no shift back is needed.
	 */
	private static BitMatrix sampleGrid(BitMatrix image)
			throws NotFoundException {

		int[] topLeft = image.getTopLeftOnBit();
		int[] bottomRight = image.getBottomRightOnBit();
		if (topLeft == null || bottomRight == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		float moduleSize = calculateModuleSize(topLeft, image);

		int top = topLeft[1];
		int bottom = bottomRight[1];
		int left = topLeft[0];
		int right = bottomRight[0];
		if (left >= right || top >= bottom) {
			throw NotFoundException.getNotFoundInstance();
		}
		// A non-square box is made square by taking the height, so the widened right edge must
		// still fit inside the image.
		if (bottom - top != right - left) {
			right = left + (bottom - top);
			if (right >= image.getWidth()) {
				throw NotFoundException.getNotFoundInstance();
			}
		}

		int matrixWidth = Math.round((right - left + 1) / moduleSize);
		int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		if (matrixHeight != matrixWidth) {
			// Only handle square
			throw NotFoundException.getNotFoundInstance();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module. Just in case the image is a
		// little off, this will help recover.
		int nudge = (int) (moduleSize / 2.0f);
		top += nudge;
		left += nudge;

		// But careful that this does not sample off the edge
		int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize)
				- right;
		// A positive overshoot means the last sample column would pass the right edge; it is
		// pulled back only if the overshoot fits within the nudge.
		if (nudgedTooFarRight > 0) {
			if (nudgedTooFarRight > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			left -= nudgedTooFarRight;
		}
		int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize)
				- bottom;
		if (nudgedTooFarDown > 0) {
			if (nudgedTooFarDown > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			top -= nudgedTooFarDown;
		}

		// Now just read off the bits
		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			// Each sample position is the index times moduleSize, truncated once, so truncation
			// does not accumulate along a row.
			int iOffset = top + (int) (y * moduleSize);
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + (int) (x * moduleSize), iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Along the diagonal the 1:1:3:1:1 finder pattern reads black, white, black, white, black, and
	 * the fifth color change is the white just past it, 7 modules from the corner, e.g. 70 pixels
	 * gives a module size of 10. Reaching the image edge first means no finder pattern was
	 * crossed, so it fails.
	 */
	private static float calculateModuleSize(int[] leftTopBlack,
			BitMatrix image) throws NotFoundException {
		// Walk diagonally from the upper left corner across the finder
		// pattern, counting color transitions

		int height = image.getHeight();
		int width = image.getWidth();

		int x = leftTopBlack[0];
		int y = leftTopBlack[1];
		boolean inBlack = true;
		int transitions = 0;
		while (x < width && y < height) {
			if (inBlack != image.get(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
			x++;
			y++;
		}
		if (x == width || y == height) {
			throw NotFoundException.getNotFoundInstance();
		}
		return (x - leftTopBlack[0]) / 7.0f;
	}

	@Override
	public Result decode(BinaryBitmap image) throws NotFoundException,
			ChecksumException, FormatException {
		return decode(image, null);
	}

	@Override
	public final Result decode(BinaryBitmap image,
			Map<DecodeHintType, ?> hints) throws NotFoundException,
			ChecksumException, FormatException {
		DecoderResult decoderResult;
		ResultPoint[] points;
		// Only the presence of PURE_BARCODE matters, not its value; null hints take the detector
		// path.
		if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
			BitMatrix bits = sampleGrid(image.getBlackMatrix());
			decoderResult = decoder.decode(bits, hints);
			points = EMPTY_POINTS;
		} else {
			Detector detector = new Detector(image.getBlackMatrix());
			DetectorResult detectorResult = detector.detect(hints);
			decoderResult = decoder.decode(detectorResult.getBits(),
					hints);
			points = detectorResult.getPoints();
		}

		// If the code was mirrored, correct the result points.
		if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
			((QRCodeDecoderMetaData) decoderResult.getOther())
					.applyMirroredCorrection(points);
		}

		// Metadata keys are added only when the decoder supplied a value, so an absent entry means
		// the code had none.
		Result result = new Result(decoderResult.getText(),
				decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
		List<byte[]> byteSegments = decoderResult.getByteSegments();
		if (byteSegments != null) {
			result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.getECLevel();
		if (ecLevel != null) {
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		if (decoderResult.hasStructuredAppend()) {
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
					decoderResult.getStructuredAppendSequenceNumber());
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
					decoderResult.getStructuredAppendParity());
		}
		return result;
	}
}

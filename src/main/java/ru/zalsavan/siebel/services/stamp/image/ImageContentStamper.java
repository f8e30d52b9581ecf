/*
 * Stamps raster image files through ImageIO. stampDocument reads every frame of files[0] with a
 * reader chosen by the file extension, and draws the stamp bitmap onto each frame with drawStamp.
 * It then writes the frames to files[1] with a writer of the same format, keeping each frame's
 * metadata and asking for compression copied from it. When that sequence write fails for a
 * single-frame image, it retries with a plain ImageIO.write. Removing stamps is not supported.
 */
package ru.zalsavan.siebel.services.stamp.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang3.StringUtils;

import ru.zalsavan.siebel.services.stamp.IContentStamper;
import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.velsadex.logger.Logger;

@SuppressWarnings("Duplicates")
public class ImageContentStamper implements IContentStamper
{
	/**
	 * Отступ от края страницы A4 (в мм)
	 */
	private static final int STAMP_MARGIN = 10;

	/**
	 * Ширина A4 (в мм)
	 */
	private static final int A4_WIDTH = 210;

	/**
	 * Высота A4 (в мм)
	 */
	private static final int A4_HEIGHT = 297;

	/**
	 * @inheritDoc
	 */
	public boolean removeStamps(String id, File[] files)
	{
		// Always throws, so stamps cannot be removed from images through this converter.
		throw new UnsupportedOperationException();
	}

	/**
	 * @inheritDoc
	 */
	public boolean stampDocument(String id, File[] files, IStamp stamp) throws IOException
	{
		// The format comes from the input file's extension alone; a path without a dot gives null,
		// and the method returns false without opening the file.
		String ext = extractExtension(files[0].getPath());

		if (StringUtils.isBlank(ext))
			return false;

		int pages = 0;

		//чтение и обработка
		try
		{
			try (ImageInputStream is = ImageIO.createImageInputStream(files[0]))
			{
				// An empty input is reported as false rather than thrown, which
				// AbstractStampDocument turns into "Unable to stamp object".
				if (is == null || is.length() == 0)
				{
					Logger.warn("Input file is empty : {0}", id);

					return false;
				}

				Iterator<ImageReader> iterator = ImageIO.getImageReadersByFormatName(ext);

				if (iterator == null || !iterator.hasNext())
					throw new IOException("Image file format not supported by ImageIO");

				ImageReader reader = iterator.next();
				reader.setInput(is);

				// Passing true lets the reader scan the whole stream, so multi-frame images report
				// all their frames.
				pages = reader.getNumImages(true);

				try
				{
					Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(ext);

					if (writers == null || !writers.hasNext())
						throw new IOException("ImageWriter file format not supported by ImageIO");

					ImageWriter writer = writers.next();

					ImageWriteParam param = writer.getDefaultWriteParam();

					//чтобы сохранить сжатие
					param.setCompressionMode(ImageWriteParam.MODE_COPY_FROM_METADATA);

					try (ImageOutputStream ios = ImageIO.createImageOutputStream(files[1]))
					{
						writer.setOutput(ios);
						// Sequence writing keeps all frames in one output file; a writer that
						// cannot write sequences throws here, which sends single-frame images to
						// the fallback below.
						writer.prepareWriteSequence(null);

						for (int i = 0 ; i < pages ; i++)
						{
							BufferedImage image = reader.read(i);
							drawStamp(image, stamp);

							IIOMetadata metadata = reader.getImageMetadata(i);
							// The source frame's metadata goes with each written image so its
							// format settings carry over; no thumbnails are written.
							writer.writeToSequence(new IIOImage(image, null, metadata), param);
						}

						writer.endWriteSequence();

						return true;
					}
					finally
					{
						writer.dispose();
					}
				}
				catch (Throwable t)
				{
					//запасной вариант для одностраничных документов
					if (pages == 1)
					{
						// Because Throwable is caught, any failure while writing a one-frame
						// image, including an error, leads to this retry.
						Logger.warn("Trying to process one-page document another way : {0}", id);

						BufferedImage image = reader.read(0);
						drawStamp(image, stamp);

						// ImageIO.write uses the writer's defaults, so on this path the source
						// metadata and compression settings are not passed on.
						ImageIO.write(image, ext, files[1]);

						return true;
					}

					// A multi-frame failure is rethrown and then wrapped in IOException by the
					// outer catch.
					throw t;
				}
				finally
				{
					reader.dispose();
				}
			}
		}
		catch (Throwable t)
		{
			// Exceptions and errors from reading, drawing or writing are logged and wrapped in
			// IOException; the false returns above do not pass through here.
			Logger.error("Exception occurred while processing object, file is: {0}", t, id);

			throw new IOException(t);
		}
	}

	private void drawStamp(BufferedImage docImage, IStamp stamp) throws IOException
	{
		try
		{
			Graphics2D graphics = docImage.createGraphics();
			// The factor is fixed at 1, so palette sizes equal pixel sizes and the divisions by it
			// below leave values unchanged.
			float pageScaleFactor = 1f; // масштаб страницы

			float paletteWidth = docImage.getWidth() * pageScaleFactor; // ширина на палитре в пикселах
			float paletteHeight = docImage.getHeight() * pageScaleFactor; // высота на палитре в пикселах

			//определяем реальную ориентацию страницы
			int a4Width = ImageContentStamper.A4_WIDTH;
			int a4Height = ImageContentStamper.A4_HEIGHT;

			// A landscape image swaps the A4 sides, so its width is compared with 297 mm and its
			// height with 210 mm.
			if (paletteWidth > paletteHeight)
			{
				int temp = a4Width;

				a4Width = a4Height;
				a4Height = temp;
			}

			//коэффициент масштабирования
			float scaleFactor = (100 / stamp.getScalePercent()) * (3 * a4Width / paletteWidth);

			// With SCALE_PERCENT 20, 100 / 20 gives 5 in integer arithmetic. For a 2480-pixel-wide
			// portrait page, scaleFactor is 5 * (630 / 2480) ≈ 1.27, so the bitmap is drawn at
			// about 79% of its pixel size. The bitmap is decoded from the stamp bytes on every
			// call.
			BufferedImage stampImage = ImageIO.read(new ByteArrayInputStream(stamp.getBytes())); // bitmap don't have DPI

			float imageWidth = stampImage.getWidth();
			float imageHeight = stampImage.getHeight();

			// Converts the 10 mm margin to pixels by assuming the image covers one A4 page: 10 *
			// 2480 / 210 ≈ 118 pixels on a 2480-pixel-wide portrait page.
			float marginX = STAMP_MARGIN * paletteWidth / a4Width;
			float marginY = STAMP_MARGIN * paletteHeight / a4Height;

			// The margins stay in force for any alignment a switch does not handle, such as TOP or
			// BOTTOM given as the horizontal alignment.
			float x = marginX, y = marginY;

			//определяем координаты по горизонтали
			switch (stamp.getHorizontalAlign())
			{
				case MIDDLE:
					x = (paletteWidth - imageWidth / scaleFactor) / 2f;

					break;

				case LEFT:
					x = marginX;

					break;

				case RIGHT:
					x = paletteWidth - imageWidth / scaleFactor - marginX;

					break;
			}

			//определяем координаты по вертикали
			switch (stamp.getVerticalAlign())
			{
				case MIDDLE:
					y = (paletteHeight - imageHeight / scaleFactor) / 2f;

					break;

				case TOP:
					y = marginY;

					break;

				case BOTTOM:
					// y is the stamp's top edge in image coordinates, which grow downward, so
					// BOTTOM subtracts the scaled stamp height and the margin from the page
					// height.
					y = paletteHeight - imageHeight / scaleFactor - marginY;

					break;
			}

			int scaledImageWidth = (int) (imageWidth / (scaleFactor * pageScaleFactor));
			int scaledImageHeight = (int) (imageHeight / (scaleFactor * pageScaleFactor));

			int absX = (int) (x / pageScaleFactor);
			int absY = (int) (y / pageScaleFactor);

			Image scaledImage = stampImage.getScaledInstance(scaledImageWidth, scaledImageHeight, Image.SCALE_SMOOTH);

			//рисуем изображение на странице изображения
			graphics.drawImage(
				scaledImage,
				absX,
				absY,
				scaledImageWidth,
				scaledImageHeight,
				null
			);

			// Drawing changes docImage in place, and the caller writes that same image to the
			// output.
			graphics.dispose();
		}
		catch (Throwable t)
		{
			throw new IOException(t);
		}
	}

	private String extractExtension(String path)
	{
		if (path != null && path.contains("."))
		{
			int index = path.lastIndexOf(".");
			return index < path.length() ? path.substring(index + 1).toLowerCase() : null;
		}

		return null;
	}
}

/*
 * Writes sixty orange PNG tiles, each 170 by 210 pixels, to /opt/share/img as col01.png through
 * col60.png; each tile has two fixed text lines and a large column number.
 */
package com.valdenix.img;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CreateImageFileFromGraphicsObject {

	public static void main(String[] args) throws IOException {
		for (int i = 1; i <= 60; i++) {
			createImg(i);
		}

		System.out.println("Done");

	}

	private static void createImg(int col) throws IOException {
		int width = 170;
		int height = 210;

		// create buffered image object img
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		// create Graphics2D object using the below code
		Graphics2D g2d = bufferedImage.createGraphics();

		g2d.setColor(Color.ORANGE);
		g2d.fillRect(0, 0, width, height);

		// draw a string with specified font, color and position
		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font("PMingLiu", Font.BOLD, 30));
		g2d.drawString("\u978e\u5238\ufffd\ue6a6\u846b\u95b0\ufffd", 20, 75);

		g2d.setFont(new Font("PMingLiu", Font.BOLD, 22));
		g2d.drawString("Column Test", 8, 105);

		g2d.setFont(new Font("Arial", Font.BOLD, 60));
		// One-digit numbers start at x 65 and others at x 55, so a single digit sits closer to
		// where a two-digit number is centered; col 7 draws at 65 and col 12 draws at 55.
		g2d.drawString("" + col, (col < 10 ? 65 : 55), 170);

		// release the resources
		g2d.dispose();

		// The number is padded to two digits so the names sort in order: col 5 gives col05.png and
		// col 42 gives col42.png.
		File file = new File("/opt/share/img/col" + (col < 10 ? "0" : "") + col + ".png");
		ImageIO.write(bufferedImage, "png", file);
	}

}
